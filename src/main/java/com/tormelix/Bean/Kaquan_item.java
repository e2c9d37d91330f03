/*
 * Coupon record: title, type code, money as text, description, start and end times as nullable
 * Long values and a status code, all read-only; the codes' meanings are in the class comment.
 */
package com.tormelix.Bean;

/**
 * 卡券, type 0 优惠券 其他 代金券; status 0 已用完
 */
public class Kaquan_item {
	private String title;
	private int type;
	private String money;
	private String description;
	private Long starttime;
	private Long endtime;
	private int status;

	public String getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public String getMoney() {
		return money;
	}

	public String getDescription() {
		return description;
	}

	public Long getStarttime() {
		return starttime;
	}

	public Long getEndtime() {
		return endtime;
	}

	public int getStatus() {
		return status;
	}
}
