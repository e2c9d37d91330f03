/*
 * Bank record with an id, a name and an image path, readable only through getters.
 */
package com.tormelix.Bean;

/**
 * 银行
 */
public class BankItem {
	private int id;
	private String name;
	private String img;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImg() {
		return img;
	}
}
