// Stand-in for Play services' fused location provider (see README).
package com.google.android.gms.location;

import android.location.LocationManager;

public final class LocationRequest {
    final String provider;
    final android.location.LocationRequest request;

    private LocationRequest(String provider, android.location.LocationRequest request) {
        this.provider = provider;
        this.request = request;
    }

    /** High accuracy takes the GPS provider, any other priority the network provider. */
    static String provider(int priority) {
        return priority == Priority.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    }

    public static final class Builder {
        private final int priority;
        private final android.location.LocationRequest.Builder builder;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            builder = new android.location.LocationRequest.Builder(intervalMillis);
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            builder.setMinUpdateIntervalMillis(millis);
            return this;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            builder.setMinUpdateDistanceMeters(meters);
            return this;
        }

        /** LocationManager's providers deliver each fix as it comes. */
        public Builder setWaitForAccurateLocation(boolean wait) {
            // The flag is dropped here, while Play services may hold back early low-accuracy fixes
            // of a high-accuracy request.
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(provider(priority), builder.build());
        }
    }
}
