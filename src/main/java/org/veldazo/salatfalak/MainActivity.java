/*
 * Shows a bundled web page in a full-screen WebView and hands it the device's latest location fix.
 * onCreate loads the page, registers the activity itself as a JavaScript bridge named NativeGeo,
 * and asks for fine and coarse location permission. startLocation runs after the permission answer
 * and on each onStart, and subscribes to whichever of the network and GPS providers are both
 * permitted and enabled. onLocationChanged stores every fix in a shared field that getPosition
 * reads when the page calls it, and onStop unsubscribes.
 */
package org.veldazo.salatfalak;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity implements LocationListener {

    private WebView mView;
    private LocationManager mLocationManager;
    /**
     * Volatile because bridge methods run on a WebView background thread, while fixes arrive on
     * the main thread.
     */
    private volatile Location mLastLocation;

    // Exposed to the page as "lat|lon|accuracy|time", or "waiting" before the first fix.
    @JavascriptInterface
    public String getPosition() {
        // Read once into a local so the null check and all four values come from the same fix,
        // even if a newer one arrives meanwhile.
        Location loc = mLastLocation;
        if (loc == null) {
            return "waiting";
        }
        // Accuracy is in metres and time in milliseconds since the Unix epoch, so a fix reads like
        // "21.42|39.83|12.5|<millis>".
        return loc.getLatitude() + "|" +
               loc.getLongitude() + "|" +
               loc.getAccuracy() + "|" +
               loc.getTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mView = new WebView(this);
        setContentView(mView);

        WebSettings settings = mView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Makes getPosition callable from page scripts as NativeGeo.getPosition().
        mView.addJavascriptInterface(this, "NativeGeo");
        mView.loadUrl("file:///android_asset/index.html");

        requestPermissions(new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        }, 51);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Runs whatever the user chose; startLocation checks each permission itself, so a denial
        // only leaves that provider unsubscribed.
        startLocation();
    }

    private void startLocation() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // With neither provider permitted and enabled, no fix ever arrives and getPosition keeps
        // returning "waiting".
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // A zero interval and zero distance ask for every update the provider produces.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0F, this);
            }
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0F, this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startLocation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the subscription made in onStart, so no fixes are received while the activity
        // is stopped.
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
