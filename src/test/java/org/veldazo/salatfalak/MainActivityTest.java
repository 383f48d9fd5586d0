/*
 * Robolectric tests for MainActivity. Each test calls launch first, which checks that the launch
 * intent opens a WebView showing index.html with the activity registered as the NativeGeo
 * JavaScript object, then grants permissions. fix then feeds simulated location fixes and compares
 * the string returned by getPosition.
 */
package org.veldazo.salatfalak;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    /**
     * Grants the given permissions and passes them to onRequestPermissionsResult with request code
     * 51. The new int array is all zeros, which is PERMISSION_GRANTED. The network provider is
     * enabled before that call. With no arguments, both arrays are empty.
     */
    private void launch(String... granted) {
        var app = RuntimeEnvironment.getApplication();
        var intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        var view = shadowOf((WebView) shadowOf(mActivity).getContentView());
        assertEquals("file:///android_asset/index.html", view.getLastLoadedUrl());
        assertEquals(mActivity, view.getJavascriptInterface("NativeGeo"));
        shadowOf(app).grantPermissions(granted);
        shadowOf(mActivity.getSystemService(LocationManager.class)).setProviderEnabled("network", true);
        mActivity.onRequestPermissionsResult(51, granted, new int[granted.length]);
    }

    /**
     * Longitude is always 39.75. Idling the main looper runs the queued listener callbacks before
     * the check. For example, latitude 21.25 is expected as "21.25|39.75|0.0|0", with two more
     * fields after latitude and longitude.
     */
    private void fix(String provider, double latitude, String expected) {
        var location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(39.75);
        shadowOf(mActivity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(mActivity.getMainLooper()).idle();
        assertEquals(expected, mActivity.getPosition());
    }

    @Test
    public void startShowsPageWithNativeGeoWaiting() throws Exception {
        launch();
        // The page must call NativeGeo.getPosition(), and with no permission granted the value
        // stays "waiting".
        assertTrue(new String(mActivity.getAssets().open("index.html").readAllBytes()).contains("NativeGeo.getPosition()"));
        assertEquals("waiting", mActivity.getPosition());
    }

    @Test
    public void latestFixFromEitherProviderReachesPage() {
        launch(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        fix("network", 21.25, "21.25|39.75|0.0|0");
        fix("gps", 21.5, "21.5|39.75|0.0|0");
        // While stopped, a gps fix at 21.75 leaves the last value 21.5. After start, the same fix
        // is taken.
        mController.stop();
        fix("gps", 21.75, "21.5|39.75|0.0|0");
        mController.start();
        fix("gps", 21.75, "21.75|39.75|0.0|0");
    }

    @Test
    public void coarseOnlyTakesNetworkFixesNotGps() {
        launch(ACCESS_COARSE_LOCATION);
        // With only coarse permission, a gps fix leaves "waiting" but a network fix is taken.
        fix("gps", 21.5, "waiting");
        fix("network", 21.25, "21.25|39.75|0.0|0");
    }
}
