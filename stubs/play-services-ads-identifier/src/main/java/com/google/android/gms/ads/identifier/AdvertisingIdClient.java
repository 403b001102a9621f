/*
 * Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier), which no
 * registry here serves. It is not the real library: the device gets one random advertising ID per
 * process, with ad tracking not limited.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String DEVICE_AD_ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(DEVICE_AD_ID, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
