package pt.sapo.android.cloudpt;

import android.os.Build;

public final class BuildConfig {
  public static final String APPLICATION_ID = "pt.sapo.android.cloudpt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "meo";
  public static final boolean DEBUG = false;

  public static final String PACKAGE_NAME_SUFFIX = "null";
  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "2.3.0";
  public static final boolean PRODUCTION_MODE = true;
  public static final String VERSION_TIMESTAMP = "Mon Sep 04 14:53:18 WEST 1995";
  public static final int JENKINS_BUILD_NUMBER = 120;
  public static final String USER_AGENT = APPLICATION_ID + "_" + VERSION_NAME + "_" + JENKINS_BUILD_NUMBER + "/" + Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;
}
