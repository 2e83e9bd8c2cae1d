// Plain stand-in of Fyber's virtual currency requester.
package com.fyber.requesters;

public class VirtualCurrencyRequester {

    public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
        // Drops the callback, which the real requester calls back.
        return new VirtualCurrencyRequester();
    }
}
