// Stand-in for Google Maps (com.google.android.gms.maps.model.MarkerOptions): only what ActivityMap uses.
package com.google.android.gms.maps.model;

/**
 * The options a marker is added with.
 */
public final class MarkerOptions {
    private LatLng position = null;
    private String title = null;
    private String snippet = null;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null)
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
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
}
