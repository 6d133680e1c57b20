// Stand-in for Google Maps' UiSettings: stores the map's UI flags; draws nothing; not the real
// library.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean allGestures = true, scrollGestures = true, compass = true, mapToolbar = true;
    /**
     * zoomControls starts false here, whereas the Maps SDK enables zoom controls by default.
     */
    private boolean myLocationButton = true, zoomControls;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        allGestures = enabled;
        // Only scroll gestures follow this here; the Maps SDK also switches zoom, tilt and rotate
        // gestures.
        scrollGestures = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public boolean isScrollGesturesEnabled() {
        return scrollGestures;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbar;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }
}
