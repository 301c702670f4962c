package com.fm1039.assistant.wz;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
