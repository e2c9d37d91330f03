/*
 * Read-only guide entry with a title, an image path and a page link, as shown and opened by
 * GonglueAdapter.
 */
package com.tormelix.Bean;

/**
 * 攻略条目
 */
public class Gonglue_item {
	private String title;
	private String img;
	private String url;

	public String getTitle() {
		return title;
	}

	public String getImg() {
		return img;
	}

	public String getUrl() {
		return url;
	}
}
