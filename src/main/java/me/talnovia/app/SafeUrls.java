package me.talnovia.app;

import android.net.Uri;

/**
 * Shared URL validation for native entry points (launch intents and FCM
 * push deep links), so the same allow rules apply no matter how a URL
 * reaches the WebView.
 */
public final class SafeUrls {
  private static final String APP_HOST = "beacon.example";

  private SafeUrls() {}

  /**
   * Normalize an incoming deep-link target: talnovia://auth links with a
   * ticket get rewritten to the https auth-establish URL; https URLs are
   * allowed for the app host and its subdomains; bare in-app paths get the
   * app host prepended; everything else is dropped (returns null).
   */
  public static String normalizeIncoming(String raw) {
    if (raw == null || raw.isEmpty()) return null;
    String trimmed = raw.trim();
    try {
      Uri u = Uri.parse(trimmed);
      if (u == null) return null;
      String scheme = u.getScheme();
      if (scheme == null) {
        // Bare in-app paths like /search get the host prepended.
        if (trimmed.startsWith("/") && !trimmed.startsWith("//")) {
          return "https://" + APP_HOST + trimmed;
        }
        return null;
      }
      // Uri.parse keeps the scheme's case, so it is compared in lowercase.
      scheme = scheme.toLowerCase();
      if ("talnovia".equals(scheme)) {
        String host = u.getHost() != null ? u.getHost() : "";
        if (!"auth".equalsIgnoreCase(host)) return null;
        String ticket = u.getQueryParameter("ticket");
        if (ticket == null || ticket.isEmpty()) return null;
        StringBuilder sb = new StringBuilder();
        // The ticket is re-encoded, so characters like & or # in it cannot add parameters.
        sb.append("https://").append(APP_HOST).append("/auth/establish?ticket=").append(Uri.encode(ticket));
        String next = u.getQueryParameter("next");
        // next must be an in-app path under 300 chars. Its query is dropped, so "/chat?id=5"
        // becomes next=%2Fchat.
        if (next != null && next.startsWith("/") && !next.startsWith("//") && next.length() < 300) {
          sb.append("&next=").append(Uri.encode(next.split("\\?")[0]));
        }
        return sb.toString();
      }
      if (!"https".equals(scheme)) return null;
      // An accepted https URL is returned unchanged.
      return isAllowedHttps(u) ? u.toString() : null;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * True for HTTPS URLs on the app host or any of its subdomains, with the
   * default port only and no userInfo.
   */
  public static boolean isAllowedHttps(Uri u) {
    if (u == null) return false;
    if (!"https".equalsIgnoreCase(u.getScheme())) return false;
    String host = u.getHost();
    if (host == null) return false;
    host = host.toLowerCase();
    // The leading dot rejects "evilbeacon.example" and accepts "a.beacon.example".
    if (!(host.equals(APP_HOST) || host.endsWith("." + APP_HOST))) return false;
    if (u.getUserInfo() != null) return false;
    int port = u.getPort();
    // A port of -1 means none was given; only that or an explicit 443 passes.
    if (port != -1 && port != 443) return false;
    return true;
  }

  /**
   * True for HTTPS social OAuth paths (/auth/google, /auth/facebook, /auth/x)
   * on the app host or its subdomains. Hosts that merely start with the app
   * domain never match because hostEqualsOrSub requires a dot before it.
   */
  public static boolean isAllowedExternal(String raw) {
    if (raw == null || raw.isEmpty()) return false;
    try {
      Uri u = Uri.parse(raw.trim());
      if (u == null || !"https".equalsIgnoreCase(u.getScheme())) return false;
      if (u.getUserInfo() != null) return false;
      String host = u.getHost();
      if (host == null) return false;
      host = host.toLowerCase();
      if (hostEqualsOrSub(host, APP_HOST)) {
        String path = u.getPath() != null ? u.getPath() : "";
        // The path must match exactly or continue after a slash, so "/auth/xyz" does not pass.
        return path.equals("/auth/google")
            || path.equals("/auth/facebook")
            || path.equals("/auth/x")
            || path.startsWith("/auth/google/")
            || path.startsWith("/auth/facebook/")
            || path.startsWith("/auth/x/");
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  private static boolean hostEqualsOrSub(String host, String domain) {
    return host.equals(domain) || host.endsWith("." + domain);
  }
}
