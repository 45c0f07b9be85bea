/*
 * Shows the receiver's position as one marker on a Google map, with a toolbar spinner to pick the
 * map type. The map object arrives later in onMapReady; until then the spinner choice and every
 * position update are ignored. The bound NMEA service delivers data through dispatchMessage: PTL
 * messages store a local-coordinate text, and GGA messages move the marker and camera and add that
 * text to the marker's snippet. The first camera animation uses a fixed zoom; once it finishes,
 * later updates keep the zoom the map currently shows.
 */
package de.eltarix.GNSSCommander.Map;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.eltarix.GNSSCommander.Main.GpsState;
import de.eltarix.GNSSCommander.Main.MainApplication;
import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.GNSSCommander.Main.NmeaServiceConnector;
import de.eltarix.app.activity.BaseActivity;
import de.eltarix.app.activity.ServiceActivity;
import de.eltarix.service.BaseService;
import de.eltarix.service.BaseServiceConnection;
import de.eltarix.coreapk.Coord3D;
import de.eltarix.coreapk.GGAString;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.coreapk.PTLString;
import de.eltarix.gnsscommander.R;

/**
 * Activity to show GNSS receiver position on Google maps.
 */
public class ActivityMap extends ServiceActivity implements AdapterView.OnItemSelectedListener, OnMapReadyCallback {

  //-----------------------------------------------------------------------------------------------
  private class CameraMoveListener implements GoogleMap.CancelableCallback {

    /**
     * Runs when the first camera animation completes. From then on updateFromGga reads the current
     * zoom instead of forcing 16, and it passes no callback. If that animation is cancelled
     * instead, the flag stays false, so the next redraw animates again with zoom 16 and this
     * listener.
     */
    @Override
    public void onFinish() {
      cameraMoved = true;
    }

    @Override
    public void onCancel() {
    }
  }

  //-----------------------------------------------------------------------------------------------
  private class MarkerInfoAdapter implements GoogleMap.InfoWindowAdapter {

    @Override
    public View getInfoWindow(Marker marker) {
      // Returning null keeps the map's default window frame and places the view from
      // getInfoContents inside it.
      return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
      // Builds a vertical layout: a bold, centred title holding the quality label, above a grey
      // snippet whose text can span several lines (the coordinates, then the local E/N/H lines).
      Context appContext = ActivityMap.this.getApplicationContext();

      LinearLayout layout = new LinearLayout(appContext);
      layout.setOrientation(LinearLayout.VERTICAL);

      TextView txtTitle = new TextView(appContext);
      txtTitle.setTextColor(Color.BLACK);
      txtTitle.setGravity(Gravity.CENTER);
      txtTitle.setTypeface(null, Typeface.BOLD);
      txtTitle.setText(marker.getTitle());

      TextView txtSnippet = new TextView(appContext);
      txtSnippet.setTextColor(Color.GRAY);
      txtSnippet.setText(marker.getSnippet());

      layout.addView(txtTitle);
      layout.addView(txtSnippet);

      return layout;
    }
  }  //end of class MarkerInfoAdapter

  //-----------------------------------------------------------------------------------------------
  private GoogleMap googleMap = null;

  /**
   * Position at the last accepted update. The first PTL message resets it to 0,0,0, so the next
   * GGA passes the distance test.
   */
  private Coord3D lastPosition = new Coord3D();

  /**
   * Current marker, or null before the first draw. Each redraw removes it and adds a new one.
   */
  private Marker marker = null;

  /**
   * Local E/N/H text from the last PTL message. It is null until one arrives and empty when that
   * message's easting is not positive.
   */
  private String localCoordText = null;

  /**
   * Snippet and quality label of the marker now shown. A redraw happens only when one of them
   * differs from the new values.
   */
  private String positionText = null;

  private String qualityText = null;

  /**
   * Set once the first camera animation finishes. It decides whether the zoom is fixed at 16 or
   * read from the map.
   */
  private boolean cameraMoved = false;

  //-----------------------------------------------------------------------------------------------
  public ActivityMap() {
    super(BaseActivity.BackAction.CloseActivity);
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected int getDefaultTitle() {
    return R.string.activity_title_map;
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_map;
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    android.support.v4.app.Fragment frg;
    // The map arrives asynchronously through onMapReady; until then googleMap stays null and every
    // update is ignored.
    if (googleMap == null) {
      // Asks the map fragment for its GoogleMap. Nothing happens if the layout has no fragment
      // with this id.
      frg = getSupportFragmentManager().findFragmentById(R.id.map);
      if (frg != null)
        ((SupportMapFragment) frg).getMapAsync(this);
    }

    Context context = getThemedContext();
    // The spinner entries come from the map type array. onItemSelected matches the chosen text
    // against the four map type strings.
    ArrayAdapter<CharSequence> mapTypeAdapter = ArrayAdapter.createFromResource(context, R.array.mnu_map_types, android.R.layout.simple_spinner_dropdown_item);

    Spinner spinner = new Spinner(context);
    spinner.setAdapter(mapTypeAdapter);
    spinner.setOnItemSelectedListener(this);

    android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END);
    spinner.setLayoutParams(params);

    // The spinner sits at the end of the toolbar and is sized to its content.
    getToolbar().addView(spinner);

    MainApplication mainApp = (MainApplication) getApplication();
    // When the stay-awake display setting is on, the window keeps the screen on while this
    // activity is visible.
    if (mainApp.gpsState.getSettings().displayStayAwake) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

  }  //end of onCreate

  //-----------------------------------------------------------------------------------------------
  @Override
  public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
    // A selection made before the map is ready, or text that matches none of the map type strings,
    // leaves the map type unchanged.
    Object obj = av.getItemAtPosition(position);
    if (obj == null || googleMap == null)
      return;

    String sel = obj.toString();

    // Map types: 1 normal, 2 satellite, 3 terrain, 4 hybrid
    if (getString(R.string.maptype_n).equals(sel)) {
      googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    } else if (getString(R.string.maptype_h).equals(sel)) {
      googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    } else if (getString(R.string.maptype_s).equals(sel)) {
      googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
    } else if (getString(R.string.maptype_t).equals(sel)) {
      googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> av) {
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  protected void onResume() {
    super.onResume();

    // Repeats the map request from onCreate while no map has been delivered. Once googleMap is
    // set, nothing is requested.
    if (googleMap == null) {
      android.support.v4.app.Fragment frg;
      frg = getSupportFragmentManager().findFragmentById(R.id.map);
      if (frg != null)
        ((SupportMapFragment) frg).getMapAsync(this);
    }
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public void onMapReady(GoogleMap googleMap) {
    // The field is stored even when it is null, so updates stay disabled in that case.
    this.googleMap = googleMap;
    if (googleMap == null)
      return;

    UiSettings settings = this.googleMap.getUiSettings();
    // Hides the map toolbar and shows the zoom buttons.
    settings.setMapToolbarEnabled(false);
    settings.setZoomControlsEnabled(true);
  }

  //-----------------------------------------------------------------------------------------------
  private void updateFromGga(GGAString gga) {
    if (googleMap == null || gga == null)
      return;

    final Coord3D pos = gga.getPosition();

    //Do not update the google maps marker unless the receiver position has "roughly" changed:
    if (marker == null || pos.roughDistance(lastPosition) > 0.01) {
      // Zoom 16 applies until the first animation has finished. After that the map's current zoom
      // is kept, and if reading it throws, 16 is used.
      float zoom = 16f;
      if (cameraMoved) {
        try {
          zoom = googleMap.getCameraPosition().zoom;
        } catch (Exception ex) {
          MainLogger.logException(ex);
        }
      }

      String snippet;
      // The snippet is the position as text, with the local coordinates on following lines when a
      // non-empty PTL text exists.
      String gpsQuality = GpsState.getQualityLabel(gga.getGPSQuality());

      snippet = pos.toStringGMS();
      if (!TextUtils.isEmpty(localCoordText))
        snippet = snippet + "\n" + localCoordText;

      // If neither the quality label nor the snippet text changed, the marker and camera stay as
      // they are and only lastPosition moves on.
      if (!gpsQuality.equals(qualityText) || !snippet.equals(positionText)) {
        qualityText = gpsQuality;
        positionText = snippet;
        // Converts radians to degrees for the map. For example, a latitude of 0.8727 rad gives
        // 0.8727 × 180 / π ≈ 50.0°.
        LatLng location = new LatLng(pos.getLatitude() * 180.0 / Math.PI, pos.getLongitude() * 180.0 / Math.PI);
        CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(location, zoom);

        //Is marker an initial map marker or an update?
        boolean initialDraw = (marker == null);
        // The marker is replaced rather than moved, so its title and snippet always match the
        // newest fix.
        if (!initialDraw)
          marker.remove();

        // Only the first animation carries the listener that sets cameraMoved.
        googleMap.animateCamera(camUpdate, cameraMoved ? null : new CameraMoveListener());

        //Define a new map marker.
        marker = googleMap.addMarker(new MarkerOptions().position(location).title(gpsQuality)
          .snippet(snippet));

        if (initialDraw) {
          // The adapter is installed once, with the first marker, and serves every later marker on
          // this map.
          googleMap.setInfoWindowAdapter(new MarkerInfoAdapter());
        }

        // Opens the new marker's info window on each redraw.
        marker.showInfoWindow();
      }
      // lastPosition is the position of the last marker update, so a slow drift still adds up to
      // a move.
      lastPosition.set(pos);
    }
  }

  //-----------------------------------------------------------------------------------------------
  private void updateFromPtl(PTLString ptl) {
    // Each PTL message replaces the local text that the next GGA redraw puts into the snippet. It
    // does not redraw the marker by itself.
    Coord3D localCoord = ptl.getLocalCoord();

    // If we have just started, ensure that the first marker will be displayed:
    if (localCoordText == null)
      lastPosition.set(0, 0, 0);

    // A positive easting counts as a valid local coordinate and gives three lines, E:, N: and H:.
    // Otherwise the empty string limits the snippet to the position alone, and because it is not
    // null, the reset above runs only for the first message.
    if (localCoord.getEasting() > 0) {
      localCoordText = String.format("E: %s\nN: %s\nH: %s", localCoord.getEastingMeter(2),
        localCoord.getNorthingMeter(2), localCoord.getHeightMeter(2));
    } else {
      localCoordText = "";
    }
  }

  //-----------------------------------------------------------------------------------------------
  @Override
  public void dispatchMessage(Message msg, BaseService service) {
    GGAString gga;
    PTLString ptl;
    // Only the GGA and PTL change codes are handled. msg.obj must hold the matching GGAString or
    // PTLString, and other codes are ignored.
    switch (msg.what) {
      case NMEABoundService.MSG_NMEA_GGA_CHANGED:
        gga = (GGAString) msg.obj;
        updateFromGga(gga);
        break;

      case NMEABoundService.MSG_NMEA_PTL_CHANGED:
        ptl = (PTLString) msg.obj;
        updateFromPtl(ptl);
        break;

      default:
        break;
    }
  }

  @Override
  public BaseServiceConnection getConnection() {
    return new NmeaServiceConnector();
  }

  @Override
  public void attachService(BaseService service) {
    MainLogger.logFuncEntry();
  }

  @Override
  public void detachService(BaseService service) {
    MainLogger.logFuncEntry();
  }

  @Override
  public boolean bindService2(Intent service, ServiceConnection conn, int flags) {
    // Forwards to Context.bindService with the same arguments. releaseConnection undoes it with
    // unbindService.
    return bindService(service, conn, flags);
  }

  @Override
  public void releaseConnection(ServiceConnection conn) {
    unbindService(conn);
  }
}
