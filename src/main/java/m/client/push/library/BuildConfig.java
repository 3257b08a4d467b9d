/**
 * Written by hand in the form the library's own Android build (a debug build) generates.
 */
package m.client.push.library;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "m.client.push.library";
  public static final String BUILD_TYPE = "debug";
}
