// Stand-in for Google Maps (com.google.android.gms.maps.OnMapReadyCallback): only what ActivityMap uses.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
