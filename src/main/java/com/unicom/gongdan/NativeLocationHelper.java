/*
 * Gets one device location fix from the fused location provider and passes it to JavaScript in a
 * WebView. A start call stops any earlier run, resets the shared static state and checks
 * permission. In interactive mode it first checks location settings and may open a system dialog,
 * whose result must come back through onSettingsResult. beginUpdates gathers fixes from several
 * sources, consider keeps the most accurate and can finish early, and a timer ends the run
 * otherwise. deliverOk and deliverFail clear the stored WebView, so later results have no page to
 * reach.
 */
package com.unicom.gongdan;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;

import org.json.JSONObject;

/**
 * 原生定位辅助工具类 - 使用 Google FusedLocationProvider 进行高精度定位。
 */
final class NativeLocationHelper {

    /**
     * Request code passed to startResolutionForResult; the activity result for the settings dialog
     * is matched by it and its result code is handed to onSettingsResult.
     */
    static final int REQ_LOCATION_SETTINGS = 2101;

    /**
     * Thresholds in metres. For example, an 18 m interactive fix finishes at once, while a 30 m
     * fix keeps sampling until the 8000 ms timeout.
     */
    private static final float GOOD_ACCURACY_M = 25f; // 交互式定位精度 25m 内直接完成
    private static final float GOOD_ACCURACY_SILENT_M = 80f; // 后台静默定位精度 80m 内即可
    private static final long SAMPLE_MS_INTERACTIVE = 8000;
    private static final long SAMPLE_MS_SILENT = 5000;

    /**
     * All run state is static, so only one run exists at a time and each start overwrites it.
     * Location callbacks, task listeners and the timeout all run on the main thread.
     */
    private static Activity pendingActivity;
    private static WebView pendingWebView;
    private static FusedLocationProviderClient fused;
    private static Handler handler;
    private static LocationCallback activeCallback;
    private static Runnable timeoutRunnable;
    private static Location best;
    /**
     * Once set, consider ignores further fixes and done does nothing, so a run delivers its final
     * result at most once through done.
     */
    private static boolean finished;
    private static boolean awaitingSettings;
    private static boolean silentMode; // true=后台轻量定位：不弹框、不触发系统设置、不会一直转转

    private NativeLocationHelper() {
    }

    static boolean hasPermission(Activity a) {
        // Either fine or coarse permission is enough to proceed.
        return ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** 交互式定位：允许弹系统「开启 GPS」设置。 */
    static void start(Activity activity, WebView wv) {
        startInternal(activity, wv, false);
    }

    /**
     * 后台静默定位：不弹系统对话框、不触发系统设置、不会一直转转。
     * GPS 未开启/无权限时直接走网页兜底。
     */
    static void startSilent(Activity activity, WebView wv) {
        startInternal(activity, wv, true);
    }

    private static void startInternal(Activity activity, WebView wv, boolean silent) {
        // Cancels the previous run's timer and callback before the fields are reset, so its late
        // fixes cannot land in the new run.
        stopUpdates();
        pendingWebView = wv;
        pendingActivity = activity;
        best = null;
        finished = false;
        awaitingSettings = false;
        silentMode = silent;

        // The handler is bound to the main looper so the timeout fires on the same thread that
        // receives fixes.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (!hasPermission(activity)) {
            // Silent mode reports short codes such as "no_permission" instead of user-facing text.
            deliverFail(silent ? "no_permission"
                    : "需要定位权限，请在系统设置中允许");
            return;
        }

        if (fused == null) {
            fused = LocationServices.getFusedLocationProviderClient(activity);
        }

        // Silent mode uses balanced power with updates every 2 s (at least 1 s apart). Interactive
        // mode uses high accuracy every 1 s (at least 0.5 s apart) and waits for an accurate fix.
        int priority = silent ? Priority.PRIORITY_BALANCED_POWER_ACCURACY
                : Priority.PRIORITY_HIGH_ACCURACY;
        final LocationRequest request = new LocationRequest.Builder(
                priority,
                silent ? 2000L : 1000L)
                .setMinUpdateIntervalMillis(silent ? 1000L : 500L)
                .setMinUpdateDistanceMeters(0f)
                .setWaitForAccurateLocation(!silent)
                .build();

        if (silent) {
            // 后台静默：GPS 关了也不折腾，直接上网络定位推送，不弹系统对话框
            beginUpdates(activity, request, true);
            return;
        }

        // 交互式：检查 GPS 是否开启，未开则弹系统设置
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .setAlwaysShow(true)
                .build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(activity);
        // Listeners are tied to the activity. Success starts updates directly. A resolvable
        // failure opens the system dialog and leaves the run waiting for onSettingsResult.
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(activity, r -> beginUpdates(activity, request, false))
                .addOnFailureListener(activity, e -> {
                    if (e instanceof ResolvableApiException) {
                        try {
                            awaitingSettings = true;
                            ((ResolvableApiException) e)
                                    .startResolutionForResult(activity, REQ_LOCATION_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {
                            awaitingSettings = false;
                            deliverFail("请打开手机定位（GPS）后重试");
                        }
                    } else {
                        deliverFail("请打开手机定位（GPS）后重试");
                    }
                });
    }

    /** 用户在系统对话框中打开/关闭定位后重试 */
    static void onSettingsResult(int resultCode) {
        // Without a stored activity there is no run to resume, so this reports a failure; if no
        // WebView is stored either, nothing reaches the page.
        if (pendingActivity == null) {
            deliverFail("未打开定位，请开启 GPS 后重试");
            return;
        }
        awaitingSettings = false;
        if (resultCode == Activity.RESULT_OK) {
            LocationRequest request = new LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY, 1000)
                    .setMinUpdateIntervalMillis(500)
                    .setWaitForAccurateLocation(true)
                    .build();
            // Resumes the interactive run with a fresh high-accuracy request once the user has
            // turned location on.
            beginUpdates(pendingActivity, request, false);
        } else {
            deliverFail("未打开定位，请开启 GPS 后重试");
        }
    }

    private static void beginUpdates(Activity activity, LocationRequest request, boolean silent) {
        // The state is reset again because this can run after the settings dialog, when
        // stopUpdates and the flags were set long before.
        stopUpdates();
        best = null;
        finished = false;

        // 后台静默时先取 last known location 秒出一个兜底坐标，后续再精化
        if (silent) {
            try {
                // The last known location gives silent mode a fast first fix; it is then refined
                // by the updates below.
                fused.getLastLocation()
                        .addOnSuccessListener(loc -> {
                            if (loc != null) consider(loc, true);
                        });
            } catch (SecurityException ignored) {
            }
        }

        activeCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location loc = locationResult.getLastLocation();
                if (loc == null) return;
                consider(loc, silent);
            }
        };

        try {
            // If this throws, the run fails and the timeout is never scheduled.
            fused.requestLocationUpdates(request, activeCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            deliverFail(silent ? "no_permission" : "定位权限不足");
            return;
        }

        try {
            // A one-shot current-location request runs alongside the continuous updates, and
            // whichever fix is more accurate becomes best.
            fused.getCurrentLocation(silent ? Priority.PRIORITY_BALANCED_POWER_ACCURACY
                    : Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(loc -> {
                        if (loc != null) consider(loc, silent);
                    });
        } catch (SecurityException ignored) {
        }

        // On timeout done(true) still delivers the best fix if there is one, whatever its
        // accuracy. For example, an interactive best of 40 m after 8 s is delivered as success;
        // with no fix at all the run fails.
        timeoutRunnable = () -> done(true, silent);
        handler.postDelayed(timeoutRunnable, silent ? SAMPLE_MS_SILENT : SAMPLE_MS_INTERACTIVE);
    }

    private static void consider(Location loc, boolean silent) {
        // Fixes arriving after the run ended, or from an earlier run in another mode, are dropped.
        if (finished || silent != silentMode) return;
        // A lower getAccuracy value is better. A fix without accuracy reports 0 here, so it can
        // become best, but the check below stops it from ending the run early.
        if (best == null || loc.getAccuracy() < best.getAccuracy()) {
            best = new Location(loc);
        }
        if (!silent) {
            // Progress always carries the current best fix, not necessarily the fix that just
            // arrived.
            deliverProgress(best);
        }
        float good = silent ? GOOD_ACCURACY_SILENT_M : GOOD_ACCURACY_M;
        if (best.hasAccuracy() && best.getAccuracy() > 0
                && best.getAccuracy() <= good) {
            done(true, silent);
        }
    }

    private static void done(boolean ok, boolean silent) {
        if (finished) return;
        finished = true;
        stopUpdates();
        if (ok && best != null) {
            deliverOk(best);
        } else {
            deliverFail(silent ? "silent_unavailable"
                    : "暂时无法获取精确位置，请到室外重试或在地图上点选");
        }
    }

    /**
     * Calling this with nothing active does nothing. Clearing the fields lets the next run
     * register a fresh timer and callback.
     */
    private static void stopUpdates() {
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
            timeoutRunnable = null;
        }
        if (fused != null && activeCallback != null) {
            try {
                fused.removeLocationUpdates(activeCallback);
            } catch (Exception ignored) {
            }
            activeCallback = null;
        }
    }

    private static void deliverProgress(Location loc) {
        final WebView wv = pendingWebView;
        if (wv == null) return;
        // Posted to the WebView's thread. The JS guard skips the call when the page defines no
        // handler.
        wv.post(() -> {
            try {
                String js = "window.__sulianOnLocationProgress&&window.__sulianOnLocationProgress("
                        + loc.getLatitude() + "," + loc.getLongitude()
                        + "," + (loc.hasAccuracy() ? loc.getAccuracy() : 0) + ");";
                wv.evaluateJavascript(js, null);
            } catch (Exception ignored) {
            }
        });
    }

    private static void deliverOk(Location loc) {
        final WebView wv = pendingWebView;
        // Clearing the stored WebView makes the success callback one-shot; later progress or
        // failure calls find nothing to post to.
        pendingWebView = null;
        if (wv == null) return;
        wv.post(() -> {
            try {
                String js = "window.__sulianOnLocation&&window.__sulianOnLocation("
                        + loc.getLatitude() + "," + loc.getLongitude()
                        + "," + (loc.hasAccuracy() ? loc.getAccuracy() : 0)
                        + "," + JSONObject.quote("gps") + ");";
                wv.evaluateJavascript(js, null);
            } catch (Exception ignored) {
            }
        });
    }

    private static void deliverFail(String msg) {
        // Unlike deliverOk, this stops updates and marks the run finished itself, so it can end a
        // run without going through done.
        stopUpdates();
        finished = true;
        final WebView wv = pendingWebView;
        pendingWebView = null;
        if (wv == null) return;
        wv.post(() -> {
            try {
                // JSONObject.quote escapes the message into a valid JS string literal, including
                // the Chinese text.
                String js = "window.__sulianOnLocationFail&&window.__sulianOnLocationFail("
                        + JSONObject.quote(msg) + ");";
                wv.evaluateJavascript(js, null);
            } catch (Exception ignored) {
            }
        });
    }
}
