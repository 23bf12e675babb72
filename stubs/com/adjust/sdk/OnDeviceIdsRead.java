// Stand-in for Adjust's device id listener (ad attribution SDK).
package com.adjust.sdk;

public interface OnDeviceIdsRead {
    void onGoogleAdIdRead(String googleAdId);
}
