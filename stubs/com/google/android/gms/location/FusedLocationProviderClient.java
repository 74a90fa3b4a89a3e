// Stand-in for Play services' fused location provider (see README).
package com.google.android.gms.location;

import android.app.Activity;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderClient {
    private final Activity activity;
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Activity activity) {
        this.activity = activity;
        manager = activity.getSystemService(LocationManager.class);
    }

    /** The newer of the GPS and network providers' last known fixes, or null. */
    public Task<Location> getLastLocation() {
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null || (network != null && network.getTime() > gps.getTime())) {
            return Tasks.forResult(network);
        }
        return Tasks.forResult(gps);
    }

    /** A fresh fix from the priority's provider; the token is not used. */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        TaskCompletionSource<Location> result = new TaskCompletionSource<>();
        manager.getCurrentLocation(LocationRequest.provider(priority), null,
                activity.getMainExecutor(), result::setResult);
        return result.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
            Looper looper) {
        LocationListener listener = fix -> callback.onLocationResult(new LocationResult(fix));
        listeners.put(callback, listener);
        // Updates come from the single LocationManager provider picked by priority, whereas Play
        // services' fused provider blends GPS, network and other sources.
        manager.requestLocationUpdates(request.provider, request.request,
                new Handler(looper)::post, listener);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
