/*
 * User settings with bank ids as one comma-separated string, a city and coordinates; bids starts
 * as an empty string, while the other fields start as null.
 */
package com.tormelix.Bean;

/**
 * 用户配置: 银行(逗号分隔的 id)、城市、坐标
 */
public class UserConf {
	private String bids = "";
	private Double lat;
	private Double lng;
	private String city;

	public String getBids() {
		return bids;
	}

	public void setBids(String bids) {
		this.bids = bids;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public void setLng(Double lng) {
		this.lng = lng;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
