/*
 * Stand-in for AMap's AMapLocation (com.amap.api.location), part of a location SDK no registry
 * serves: an Android fix with the city that Android's Geocoder found for it.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String city;
	private final AMapException exception;

	public AMapLocation(Location location, String city, int errorCode) {
		super(location);
		this.city = city;
		this.exception = new AMapException(errorCode);
	}

	public String getCity() {
		return city;
	}

	public AMapException getAMapException() {
		return exception;
	}

	/** The fix's error; code 0 is a good fix. */
	public static class AMapException {
		private final int errorCode;

		public AMapException(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}
}
