// Stand-in for Google Maps (com.google.android.gms.maps.model.Marker): only what ActivityMap uses.
package com.google.android.gms.maps.model;

/**
 * A marker on a map. It is made by GoogleMap.addMarker, which overrides the two hooks to remove the
 * marker from the map and to show its info window there.
 */
public class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;

    protected Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    /** Stand-in hook: the map drops the marker. */
    protected void onRemove() {
    }

    /** Stand-in hook: the map shows the info window of the marker. */
    protected void onShowInfoWindow() {
    }

    /** Stand-in hook: whether the map shows the info window of this marker. */
    protected boolean onIsInfoWindowShown() {
        return false;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void remove() {
        onRemove();
    }

    public void showInfoWindow() {
        onShowInfoWindow();
    }

    public boolean isInfoWindowShown() {
        return onIsInfoWindowShown();
    }
}
