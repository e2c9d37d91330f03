/*
 * Wallet balance held as a nullable Double, read-only.
 */
package com.tormelix.Bean;

/**
 * 钱包余额
 */
public class MoneyItem {
	private Double balance;

	public Double getBalance() {
		return balance;
	}
}
