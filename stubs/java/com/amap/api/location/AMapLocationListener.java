/*
 * Stand-in for AMap's AMapLocationListener (com.amap.api.location), part of a location SDK no
 * registry serves: a LocationListener that also takes fixes with their city.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
	void onLocationChanged(AMapLocation location);
}
