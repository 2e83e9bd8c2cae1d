// Plain stand-in of Fyber's ad formats.
package com.fyber.ads;

public enum AdFormat {
    /**
     * Only one value here; the real enum also has the offer wall and interstitial.
     */
    REWARDED_VIDEO
}
