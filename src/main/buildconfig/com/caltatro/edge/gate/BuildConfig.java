package com.caltatro.edge.gate;

/**
 * Auto-generated BuildConfig.
 * Do not modify manually: the build fills it from the pom's gate.* properties.
 */
public final class BuildConfig {
  public static final boolean DEBUG = ${gate.debug};
  public static final String APPLICATION_ID = "com.caltatro.gate";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BACKEND_BASE_URL = "${gate.backendBaseUrl}";
  public static final boolean SECURITY_EVENT_UPLOAD = ${gate.securityEventUpload};
}
