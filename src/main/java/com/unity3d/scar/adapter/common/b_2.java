/*
 * Static factories that pair a code constant with a message and arguments and pass them to the
 * base class; getDomain reports every such error as "GMA". Factories taking an ad pass ad.c() and
 * ad.d() followed by the message, and a and g first fill their templates with ad.c().
 */
package com.unity3d.scar.adapter.common;

public class b_2 extends n_2 {

  public static final String a =
      "Cannot show ad that is not loaded for placement %s";
  public static final String b =
      "Missing queryInfoMetadata for ad %s";

  /**
   * Passes a null message, so errors built here carry only a code and arguments.
   */
  public b_2(c_2 code, Object... args) {
    super(code, null, args);
  }

  public static b_2 a(b9.d_2 ad) {
    // The template's %s is filled from ad.c(); for example, a c() of "video" gives "Cannot show ad
    // that is not loaded for placement video".
    String message = String.format(a, ad.c());
    return new b_2(
        c_2.AD_NOT_LOADED_ERROR,
        message,
        ad.c(),
        ad.d(),
        message);
  }

  public static b_2 b(String message) {
    return new b_2(c_2.SCAR_UNSUPPORTED, message);
  }

  public static b_2 c(b9.d_2 ad, String message) {
    return new b_2(
        c_2.INTERNAL_LOAD_ERROR,
        message,
        ad.c(),
        ad.d(),
        message);
  }

  public static b_2 d(b9.d_2 ad, String message) {
    return new b_2(
        c_2.INTERNAL_SHOW_ERROR,
        message,
        ad.c(),
        ad.d(),
        message);
  }

  public static b_2 e(String message) {
    // The message is passed both as the message and as the only argument.
    return new b_2(c_2.INTERNAL_SIGNALS_ERROR, message, message);
  }

  public static b_2 f(String placement, String mediationConfig, String description) {
    return new b_2(
        c_2.NO_AD_ERROR,
        description,
        placement,
        mediationConfig,
        description);
  }

  public static b_2 g(b9.d_2 ad) {
    String message = String.format(b, ad.c());
    return new b_2(
        c_2.QUERY_NOT_FOUND_ERROR,
        message,
        ad.c(),
        ad.d(),
        message);
  }

  @Override
  public String getDomain() {
    return "GMA";
  }

  public b_2(c_2 code, String message, Object... args) {
    super(code, message, args);
  }
}
