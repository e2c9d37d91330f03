/*
 * User as saved after login or registration: token and phone are read-only, while nickname and img
 * have setters so they can be changed and the object saved again through FileUtil.saveUserInfo.
 */
package com.tormelix.Bean;

/**
 * 用户信息 (登录、注册返回的用户)
 */
public class Userinfo {
	private String token;
	private String phone;
	private String nickname;
	private String img;

	public String getToken() {
		return token;
	}

	public String getPhone() {
		return phone;
	}

	public String getNickname() {
		return nickname;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
