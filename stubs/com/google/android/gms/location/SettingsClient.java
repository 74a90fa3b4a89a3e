// Stand-in for Play services' fused location provider (see README).
package com.google.android.gms.location;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SettingsClient {
    private final Activity activity;

    SettingsClient(Activity activity) {
        this.activity = activity;
    }

    /** Fails, with the system location settings as resolution, when a request's provider is off. */
    public Task<Void> checkLocationSettings(LocationSettingsRequest settingsRequest) {
        LocationManager manager = activity.getSystemService(LocationManager.class);
        for (LocationRequest request : settingsRequest.requests) {
            if (!manager.isProviderEnabled(request.provider)) {
                // Play services resolves this with an in-place dialog to turn location on, whereas
                // this stub opens the full system location settings screen.
                PendingIntent settings = PendingIntent.getActivity(activity, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                        PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(
                        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, settings)));
            }
        }
        return Tasks.forResult(null);
    }
}
