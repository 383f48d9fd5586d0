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

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity mActivity;
    private MainActivity mGeo;

    // Starts as Android does, then answers the permission request.
    private void launch(String... granted) {
        var app = RuntimeEnvironment.getApplication();
        var intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        var view = shadowOf((WebView) shadowOf(mActivity).getContentView());
        assertEquals("file:///android_asset/index.html", view.getLastLoadedUrl());
        mGeo = (MainActivity) view.getJavascriptInterface("NativeGeo");
        shadowOf(app).grantPermissions(granted);
        shadowOf(mActivity.getSystemService(LocationManager.class)).setProviderEnabled("network", true);
        mActivity.onRequestPermissionsResult(51, granted, new int[granted.length]);
    }

    private void fix(String provider, double latitude, String expected) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(39.75);
        location.setAccuracy(4.5F);
        location.setTime(1000L);
        shadowOf(mActivity.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(mActivity.getMainLooper()).idle();
        assertEquals(expected, mGeo.getPosition());
    }

    @Test
    public void startShowsPageWithNativeGeoWaiting() throws Exception {
        launch();
        assertTrue(new String(mActivity.getAssets().open("index.html").readAllBytes()).contains("NativeGeo.getPosition()"));
        assertEquals("waiting", mGeo.getPosition());
    }

    @Test
    public void latestFixFromEitherProviderReachesPage() {
        launch(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        fix("network", 21.25, "21.25|39.75|4.5|1000");
        fix("gps", 21.5, "21.5|39.75|4.5|1000");
    }

    @Test
    public void coarseOnlyTakesNetworkFixesNotGps() {
        launch(ACCESS_COARSE_LOCATION);
        fix("gps", 21.5, "waiting");
        fix("network", 21.25, "21.25|39.75|4.5|1000");
    }
}
