/*
 * Robolectric tests that drive MapsActivity against the StationNetServer stub. open stores a last
 * location in SettingsManager before it builds the activity, so the map camera starts at that
 * point. await lets the background fetch finish and then runs the main looper until a check
 * passes. markers() collects the marker views among the map fragment's children by their Marker
 * tag, and icon, position and markerAt read those views. The tests cover the starting camera,
 * cluster clicks that zoom, icons by station kind, the info window, MarkerItem hashing, and a
 * refresh after the server was down.
 */
package org.sytabex.android.datalogger;

import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.sytabex.android.datalogger.settings.SettingsManager;
import org.sytabex.android.datalogger.ui.model.MarkerItem;
import org.sytabex.stubs.StationNetServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map on the Play services stand-in with the stub server's phenomena. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class MapsActivityTest {

    /**
     * markerAt matches positions with exact LatLng equality, so these must equal the coordinates
     * the stub server reports exactly, not just approximately.
     */
    private static final LatLng BUOY = new LatLng(33.576, -118.181);
    private static final LatLng AIRPORT = new LatLng(33.68, -117.868);
    private static final LatLng QUAKE = new LatLng(33.828, -117.789);
    private static final LatLng CIMIS = new LatLng(33.689, -117.721);
    private static final LatLng OZONE = new LatLng(33.674, -117.926);
    private static final LatLng DAVIS = new LatLng(38.536, -121.776);

    /**
     * Both fields are set by open, and every helper that reads them needs open to have run first.
     */
    private MapsActivity activity;
    private ViewGroup mapView;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
    }

    /**
     * The last location has to be stored before buildActivity, because the first test expects the
     * camera to start at it with zoom 8. Device.fix() only supplies the Location object, whose
     * latitude and longitude are then overwritten.
     */
    private void open(final LatLng last) {
        final Location location = Device.fix();
        location.setLatitude(last.latitude);
        location.setLongitude(last.longitude);
        SettingsManager.setLastLocation(location);
        activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        // Marker views are looked for among the direct children of this root view of the map
        // fragment.
        mapView = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** Waits for the fetch (AsyncTask's serial executor), then runs the main looper until the check passes (at most 10 s). */
    private static void await(final Runnable check) throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so this countdown only runs after
        // every task queued before it, the fetch included. The test fails if that takes more than
        // 10 s.
        final CountDownLatch fetched = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(fetched::countDown);
        assertTrue(fetched.await(10, TimeUnit.SECONDS));
        // Each round moves the main looper 100 ms forward and then runs the check. An
        // AssertionError is swallowed until the 101st try (i == 100), and there it is rethrown, so
        // the last failure is the one reported.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                check.run();
                return;
            } catch (AssertionError e) {
                if (i == 100) {
                    throw e;
                }
            }
            // The real sleep gives background threads time to post their results between two
            // looper idles.
            Thread.sleep(50);
        }
    }

    private List<ImageView> markers() {
        final List<ImageView> markers = new ArrayList<ImageView>();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            final View child = mapView.getChildAt(i);
            // Only children tagged with a Marker count; other children of the map view are
            // skipped.
            if (child.getTag() instanceof Marker) {
                markers.add((ImageView) child);
            }
        }
        return markers;
    }

    private static LatLng position(final ImageView marker) {
        return ((Marker) marker.getTag()).getPosition();
    }

    /** The drawable resource a marker shows, 0 for a cluster or the default marker. */
    private static int icon(final ImageView marker) {
        if (!(marker.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        // getCreatedFromResId is negative for a bitmap that was not decoded from a resource.
        // Clamping it to 0 lets such markers compare equal to the 0 used for clusters.
        final int id = shadowOf(((BitmapDrawable) marker.getDrawable()).getBitmap()).getCreatedFromResId();
        return id < 0 ? 0 : id;
    }

    private ImageView markerAt(final LatLng position) {
        for (final ImageView marker : markers()) {
            if (position(marker).equals(position)) {
                return marker;
            }
        }
        // The message lists every current marker, so a wrong position can be told apart from a
        // marker that was never drawn.
        throw new AssertionError("no marker at " + position + " in " + markers());
    }

    private CameraPosition camera() {
        // A one-element array is used because the lambda cannot assign a local variable. map[0] is
        // read right after the call, so the callback must already have run by then.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        return map[0].getCameraPosition();
    }

    private String text(final View view, final int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Markers by station kind, a cluster click zooms in, a station click opens its info window. */
    @Test
    public void showsStationsClustersAndInfoWindow() throws Exception {
        open(new LatLng(Device.LATITUDE, Device.LONGITUDE));
        assertEquals(new LatLng(Device.LATITUDE, Device.LONGITUDE), camera().target);
        assertEquals(8f, camera().zoom, 0);
        // The marker count is only checked after the fetch, because markers appear once its result
        // reaches the main looper.
        await(() -> assertEquals(1, markers().size())); // the stations around Irvine make one cluster at zoom 8
        markers().get(0).performClick();
        await(() -> {
            // Clicking the single cluster must raise the zoom above the starting 8 and split out
            // the buoy and seismic stations.
            assertTrue(camera().zoom > 8);
            assertEquals(R.drawable.icon_buoy_24x24, icon(markerAt(BUOY)));
            assertEquals(R.drawable.icon_seismic_24x24, icon(markerAt(QUAKE)));
        });

        markerAt(CIMIS).performClick(); // the cluster of the stations east of Irvine
        await(() -> {
            assertEquals(R.drawable.icon_airport_25x25, icon(markerAt(AIRPORT)));
            assertEquals(R.drawable.icon_weather_25x25, icon(markerAt(CIMIS)));
            assertEquals(R.drawable.icon_environment_25x25, icon(markerAt(OZONE)));
        });

        // A station click opens the info window, whose views are then found under mapView.
        markerAt(AIRPORT).performClick();
        assertEquals("2016/03/14 18:30:00 UTC", text(mapView, R.id.timestamp_value));
        assertEquals("33.680000, -117.868000; 17.00m", text(mapView, R.id.location_value));
        assertEquals("US.AIRPORT.KSNA", text(mapView, R.id.station_value));
        assertEquals("asos", text(mapView, R.id.sensor_value));
        final TableLayout table = (TableLayout) mapView.findViewById(R.id.table_layout);
        // Of the five table children only indexes 1 to 4 are checked; they hold the phenomena in
        // this order.
        assertEquals(5, table.getChildCount());
        assertEquals("weather.air.dew-point 9.4 \u00b0C", row(table, 1));
        assertEquals("weather.air.temperature 21.1 \u00b0C", row(table, 2));
        assertEquals("weather.wind.direction 250 \u00b0", row(table, 3));
        assertEquals("weather.wind.speed 4.1 m/s", row(table, 4));
    }

    private String row(final TableLayout table, final int index) {
        final TableRow row = (TableRow) table.getChildAt(index);
        // A row reads as name, quantity and units joined by single spaces, for example
        // "weather.wind.speed 4.1 m/s".
        return text(row, R.id.phenomena_value) + " " + text(row, R.id.quantity_value) + " " + text(row, R.id.units_value);
    }

    /** Two markers of the same category and URI hash alike, as the clustering's hash sets and maps need. */
    @Test
    public void equalMarkerItemsHashAlike() {
        // The lookup uses a separate but equal instance, so the test passes only if equals and
        // hashCode agree on category and URI.
        assertTrue(new HashSet<MarkerItem>(Arrays.asList(new MarkerItem("weather", "a/1", 1, 2)))
                .contains(new MarkerItem("weather", "a/1", 1, 2)));
    }

    /** With the server down the map stays empty; the refresh button fetches the visible region again. */
    @Test
    public void serverDownThenRefresh() throws Exception {
        // The server is taken down before open, so the fetch made when the activity opens fails
        // and no markers are drawn.
        StationNetServer.setDown(true);
        open(DAVIS);
        assertEquals(DAVIS, camera().target);
        await(() -> assertEquals(0, markers().size()));
        StationNetServer.setDown(false);
        // The refresh button is found as a Button child of the map view's parent, and every Button
        // found there is clicked.
        final ViewGroup content = (ViewGroup) mapView.getParent();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof Button) {
                content.getChildAt(i).performClick();
            }
        }
        await(() -> {
            assertEquals(1, markers().size());
            assertEquals(R.drawable.icon_weather_25x25, icon(markerAt(DAVIS)));
        });
    }
}
