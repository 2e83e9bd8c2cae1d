// Plain stand-in of Fyber's virtual currency server reply.
package com.fyber.currency;

/**
 * Holds a coin delta and currency name unchanged.
 */
public class VirtualCurrencyResponse {

    private final double deltaOfCoins;
    private final String currencyName;

    public VirtualCurrencyResponse(double deltaOfCoins, String currencyName) {
        this.deltaOfCoins = deltaOfCoins;
        this.currencyName = currencyName;
    }

    public double getDeltaOfCoins() {
        return deltaOfCoins;
    }

    public String getCurrencyName() {
        return currencyName;
    }
}
