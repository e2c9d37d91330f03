/*
 * New-version record with a description and a url, both read-only.
 */
package com.tormelix.Bean;

/**
 * 新版本信息
 */
public class UpdateBean {
	private String description;
	private String url;

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}
}
