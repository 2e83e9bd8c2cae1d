// Plain stand-in of Fyber's rewarded video requester: with no ad service here, every request is
// answered through the callback that no ad is available.
package com.fyber.requesters;

import android.content.Context;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester {

    private final RequestCallback callback;

    private RewardedVideoRequester(RequestCallback callback) {
        this.callback = callback;
    }

    public static RewardedVideoRequester create(RequestCallback callback) {
        return new RewardedVideoRequester(callback);
    }

    /**
     * Drops the requester, which the real SDK keeps to check currency after a video.
     */
    public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester requester) {
        return this;
    }

    public void request(Context context) {
        callback.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
    }
}
