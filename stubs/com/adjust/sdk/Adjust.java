// Stand-in for the Adjust ad attribution SDK: plain ids, made once per process.
package com.adjust.sdk;

import android.content.Context;

import java.util.UUID;

public class Adjust {
    private static final String GOOGLE_AD_ID = UUID.randomUUID().toString();
    private static final String ADID = UUID.randomUUID().toString().replace("-", "");

    public static void getGoogleAdId(Context context, OnDeviceIdsRead listener) {
        listener.onGoogleAdIdRead(GOOGLE_AD_ID);
    }

    /** No Amazon device here. */
    public static String getAmazonAdId(Context context) {
        return null;
    }

    public static String getAdid() {
        return ADID;
    }
}
