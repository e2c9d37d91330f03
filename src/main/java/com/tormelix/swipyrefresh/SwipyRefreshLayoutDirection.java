/*
 * Enumerates the pull directions TOP, BOTTOM and BOTH, each with an int code, and maps a code back
 * to its constant.
 */
package com.tormelix.swipyrefresh;

/**
 * 滚动类型.
 * 向上BOTTOM,向下TOP,和双向BOTH
 */
public enum SwipyRefreshLayoutDirection {
	/**
	 * 向下
	 */
	TOP(0),

	/**
	 *  向上
	 */
	BOTTOM(1),

	/**
	 *  双向
	 */
	BOTH(2);

	private int mValue;

	SwipyRefreshLayoutDirection(int value) {
		this.mValue = value;
	}

	public static SwipyRefreshLayoutDirection getFromInt(int value) {
		for (SwipyRefreshLayoutDirection mode : SwipyRefreshLayoutDirection.values()) {
			if (mode.mValue == value) return mode;
		}
		// Any unmatched code falls back to BOTH.
		return BOTH;
	}

}
