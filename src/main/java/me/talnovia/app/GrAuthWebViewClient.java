package me.talnovia.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * Opens the social sign-in pages that SafeUrls.isAllowedExternal accepts in the browser instead of
 * the WebView. Every other URL keeps Capacitor's own handling.
 */
public class GrAuthWebViewClient extends BridgeWebViewClient {

  public GrAuthWebViewClient(Bridge bridge) {
    super(bridge);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    return openExternal(view, request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
  }

  // WebView calls this form below API 24.
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    return openExternal(view, url) || super.shouldOverrideUrlLoading(view, url);
  }

  private boolean openExternal(WebView view, String url) {
    if (!SafeUrls.isAllowedExternal(url)) return false;
    try {
      view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    } catch (ActivityNotFoundException ignored) {}
    return true;
  }
}
