package ru.bridanix.nfm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.bridanix.nfm.free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "nfmGameFree";
  public static final int VERSION_CODE = 1097;
  public static final String VERSION_NAME = "10.9.7";
}
