/*
 * Holds a mutable static switch for interstitial notices, on by default; tests set it off.
 */
package com.elmetia.core;

public class FeatureConfig {
   public static boolean interstitialEnabled = true;
}
