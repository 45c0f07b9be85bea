// Stand-in for Google Maps (com.google.android.gms.maps.GoogleMap): only what ActivityMap uses. It draws
// no map; it keeps what is set on it (map type, camera, markers, info window) and shows the info window
// of a marker in the plain view of its SupportMapFragment.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private CancelableCallback runningAnimation = null;
    private InfoWindowAdapter infoWindowAdapter = null;
    private Marker infoWindowMarker = null;
    private View infoWindowView = null;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Moves the camera at once; the callback hears onFinish from the UI thread afterwards, or
     * onCancel when another animation starts before that.
     */
    public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
        if (runningAnimation != null) {
            CancelableCallback cancelled = runningAnimation;
            runningAnimation = null;
            cancelled.onCancel();
        }
        // No zoom limit applies here, unlike Google Maps, which clamps zoom to the map's minimum
        // and maximum levels.
        camera = new CameraPosition(update.target, update.zoom, camera.tilt, camera.bearing);
        if (callback != null) {
            runningAnimation = callback;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (runningAnimation == callback) {
                        runningAnimation = null;
                        callback.onFinish();
                    }
                }
            });
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options) {
            @Override
            protected void onRemove() {
                markers.remove(this);
                if (infoWindowMarker == this)
                    closeInfoWindow();
            }

            @Override
            protected void onShowInfoWindow() {
                if (markers.contains(this))
                    openInfoWindow(this);
            }

            @Override
            protected boolean onIsInfoWindowShown() {
                return infoWindowMarker == this;
            }
        };
        markers.add(marker);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Stand-in only (Google Maps has no such getter): the markers now on the map, oldest first, so
     * the state of a screen can be read back.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * As in Google Maps: the adapter's info window, else its contents, else the title and snippet;
     * a marker without a title shows none. Only one info window is open at a time.
     */
    private void openInfoWindow(Marker marker) {
        closeInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null)
                view = infoWindowAdapter.getInfoContents(marker);
        }
        ViewGroup container = (fragment.getView() instanceof ViewGroup) ? (ViewGroup) fragment.getView() : null;
        if (view == null && marker.getTitle() != null && container != null) {
            TextView text = new TextView(container.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            view = text;
        }
        if (view == null)
            return;
        infoWindowMarker = marker;
        infoWindowView = view;
        if (container != null)
            container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void closeInfoWindow() {
        if (infoWindowView != null && infoWindowView.getParent() instanceof ViewGroup)
            ((ViewGroup) infoWindowView.getParent()).removeView(infoWindowView);
        infoWindowView = null;
        infoWindowMarker = null;
    }
}
