package com.pelriren.crazybattle.facebook;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
