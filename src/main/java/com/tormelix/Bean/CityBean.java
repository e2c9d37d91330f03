/*
 * City record built from a name and a status; only the name can be read back.
 */
package com.tormelix.Bean;

/**
 * 开通的城市
 */
public class CityBean {
	private String name;
	private int status;

	public CityBean(String name, int status) {
		this.name = name;
		this.status = status;
	}

	public String getName() {
		return name;
	}
}
