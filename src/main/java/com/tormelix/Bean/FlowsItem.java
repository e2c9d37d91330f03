/*
 * One entry of the home feed: an id, a type code as listed below, an image path and a link, all
 * read-only.
 */
package com.tormelix.Bean;

/**
 * 首页信息流条目, type 1 活动 2 优惠 3 攻略 4 专题
 */
public class FlowsItem {
	private int fid;
	private int type;
	private String img;
	private String url;

	public int getFid() {
		return fid;
	}

	public int getType() {
		return type;
	}

	public String getImg() {
		return img;
	}

	public String getUrl() {
		return url;
	}
}
