// Stand-in for Google Maps (com.google.android.gms.maps.UiSettings): only what ActivityMap uses.
package com.google.android.gms.maps;

/**
 * The user interface switches of a map; the stand-in keeps them (Google Maps' defaults: map toolbar
 * on, zoom controls off).
 */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean zoomControlsEnabled = false;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}
