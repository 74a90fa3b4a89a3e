/*
 * Robolectric tests drive MainActivity and NativeLocationHelper through a shadowed
 * LocationManager, the stub Play services classes and the WebView shadow. Each test begins with
 * launch, which sets the permission and GPS state before the activity is built. call invokes the
 * bridge from a separate thread, as the page does. after advances the main looper's clock and
 * reads the page's last JavaScript call, and fix feeds one simulated location. The seconds passed
 * to after and fix add up against the helper's deadlines.
 */
package com.unicom.gongdan;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;
    private ShadowLocationManager locations;

    /**
     * When permission is true only ACCESS_FINE_LOCATION is granted, and gps switches just the GPS
     * provider.
     */
    private void launch(boolean permission, boolean gps) throws Exception {
        // The helper keeps its client for the process's life; each test has a new LocationManager.
        Field fused = NativeLocationHelper.class.getDeclaredField("fused");
        fused.setAccessible(true);
        fused.set(null, null);
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        }
        locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
        locations.setProviderEnabled(GPS_PROVIDER, gps);
        // setup() runs onCreate through onResume, so the page load and permission request have
        // already happened when it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    /** Calls the bridge from another thread, as the page does; returns the page's last call. */
    private String call(boolean silent) throws InterruptedException {
        MainActivity.SulianNative bridge =
                (MainActivity.SulianNative) shadowOf(webView).getJavascriptInterface("SulianNative");
        // join waits until the bridge has posted its work to the main thread, and the following
        // after(0) runs that work without moving the clock.
        Thread page = new Thread(silent ? bridge::startLocationSilent : bridge::startLocation);
        page.start();
        page.join();
        return after(0);
    }

    private String after(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Skips the '&&' and the seven characters that follow it, leaving only the page function
        // call, such as __sulianOnLocation(39.9,116.4,20.0,"gps");. null means the page has not
        // been called yet.
        return js == null ? null : js.substring(js.indexOf("&&") + 9);
    }

    private String fix(String provider, float accuracy) {
        // One second passes before each fix, so fixes carry increasing elapsed-realtime stamps and
        // the helper's timers count that second too.
        after(1);
        Location location = new Location(provider);
        location.setLatitude(39.9);
        location.setLongitude(116.4);
        location.setAccuracy(accuracy);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        return after(0);
    }

    @Test
    public void startLoadsHomePageWithProgressAndAsksForLocation() throws Exception {
        launch(false, true);
        assertEquals("http://localhost:8080/", shadowOf(webView).getLastLoadedUrl());
        assertEquals(true, webView.getSettings().getJavaScriptEnabled());
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, bar.getVisibility());
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Without permission, the interactive start gets a readable message and the silent start
        // gets a short code.
        assertEquals("__sulianOnLocationFail(\"需要定位权限，请在系统设置中允许\");", call(false));
        assertEquals("__sulianOnLocationFail(\"no_permission\");", call(true));
    }

    @Test
    public void interactiveLocationSendsProgressAndFinishesWithin25m() throws Exception {
        launch(true, true);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(call(false));
        // A 60 m fix only reports progress, while 20 m is within 25 m and ends the run with the
        // provider name.
        assertEquals("__sulianOnLocationProgress(39.9,116.4,60.0);", fix(GPS_PROVIDER, 60));
        assertEquals("__sulianOnLocation(39.9,116.4,20.0,\"gps\");", fix(GPS_PROVIDER, 20));
    }

    @Test
    public void interactiveTimeoutSendsBestFixOrFails() throws Exception {
        launch(true, true);
        call(false);
        // With no fix at all, the interactive run gives up with a message after 8 seconds.
        assertEquals("__sulianOnLocationFail(\"暂时无法获取精确位置，请到室外重试或在地图上点选\");", after(8));

        call(false);
        fix(GPS_PROVIDER, 40);
        // 90 m is worse than the best fix so far, 40 m, so progress repeats 40 m.
        assertEquals("__sulianOnLocationProgress(39.9,116.4,40.0);", fix(GPS_PROVIDER, 90));
        assertEquals("__sulianOnLocationProgress(39.9,116.4,40.0);", after(5));
        // The seconds since the start add up to 1 + 1 + 5 + 1 = 8, so the timeout sends the best
        // fix instead of failing.
        assertEquals("__sulianOnLocation(39.9,116.4,40.0,\"gps\");", after(1));
    }

    @Test
    public void gpsOffOpensSettingsThenRestartsOrFails() throws Exception {
        launch(true, false);
        call(false);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // With GPS off, the helper starts the settings resolution under its own request code.
        assertEquals(NativeLocationHelper.REQ_LOCATION_SETTINGS, request.requestCode);

        locations.setProviderEnabled(GPS_PROVIDER, true);
        // RESULT_OK with GPS now on restarts the run, and a 10 m fix finishes it.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, null);
        assertEquals("__sulianOnLocation(39.9,116.4,10.0,\"gps\");", fix(GPS_PROVIDER, 10));

        locations.setProviderEnabled(GPS_PROVIDER, false);
        call(false);
        activity.onActivityResult(request.requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled settings dialog ends the run with a failure.
        assertEquals("__sulianOnLocationFail(\"未打开定位，请开启 GPS 后重试\");", after(0));
    }

    @Test
    public void silentLocationStartsFromLastFixWithoutProgress() throws Exception {
        launch(true, true);
        call(true);
        // With no last known location, the silent run fails within 5 seconds.
        assertEquals("__sulianOnLocationFail(\"silent_unavailable\");", after(5));

        Location last = new Location(NETWORK_PROVIDER);
        last.setAccuracy(150);
        locations.setLastKnownLocation(NETWORK_PROVIDER, last);
        call(true);
        // No progress call: the page's last call is still the earlier run's.
        assertEquals("__sulianOnLocationFail(\"silent_unavailable\");", after(4));
        // The 150 m last fix arrives at 5 seconds. Its coordinates are 0.0 because the test never
        // set them, and it is reported as gps although it came from the network provider.
        assertEquals("__sulianOnLocation(0.0,0.0,150.0,\"gps\");", after(1));

        call(true);
        // A silent run accepts a 60 m fix at once, where an interactive run only reports progress.
        assertEquals("__sulianOnLocation(39.9,116.4,60.0,\"gps\");", fix(NETWORK_PROVIDER, 60));

        // An interactive start ends a silent run even while its settings dialog is open.
        locations.setLastKnownLocation(NETWORK_PROVIDER, last);
        locations.setProviderEnabled(GPS_PROVIDER, false);
        call(true);
        call(false);
        fix(NETWORK_PROVIDER, 50);
        // The last call is still the earlier 60 m result: neither the 150 m last fix nor the 50 m
        // fix reaches the page.
        assertEquals("__sulianOnLocation(39.9,116.4,60.0,\"gps\");", after(5));
    }
}
