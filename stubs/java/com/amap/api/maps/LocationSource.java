/*
 * Stand-in for AMap's LocationSource (com.amap.api.maps), part of a map SDK no registry serves:
 * the interface a map uses to ask its host for location updates.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {
		void onLocationChanged(Location location);
	}
}
