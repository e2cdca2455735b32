/*
 * Exposes three bridge methods to the web app. start and stop each send an intent carrying a start
 * or stop action to CallForegroundService, and getToken answers with the push token that
 * IncomingCallMessagingService has stored. Each method resolves the call at once, without waiting
 * for the service.
 */
package me.talnovia.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the web app keep a call alive through CallForegroundService and read the stored push token.
 */
@CapacitorPlugin(name = "CallKeepAlive")
public class CallKeepAlivePlugin extends Plugin {

  @PluginMethod
  public void start(PluginCall call) {
    Intent intent = new Intent(getContext(), CallForegroundService.class);
    intent.setAction(CallForegroundService.ACTION_START);
    // getString yields null when an option is missing. The test with empty options expects the
    // service to show its default title and text in that case.
    intent.putExtra(CallForegroundService.EXTRA_TITLE, call.getString("title"));
    intent.putExtra(CallForegroundService.EXTRA_BODY, call.getString("body"));
    ContextCompat.startForegroundService(getContext(), intent);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) {
    Intent intent = new Intent(getContext(), CallForegroundService.class);
    intent.setAction(CallForegroundService.ACTION_STOP);
    // A plain startService is enough here, because startForegroundService would oblige the service
    // to call startForeground, and a stop request has no need to do that.
    getContext().startService(intent);
    call.resolve();
  }

  @PluginMethod
  public void getToken(PluginCall call) {
    JSObject result = new JSObject();
    // The test expects an empty string here before any token has been stored.
    result.put("token", IncomingCallMessagingService.readStoredToken(getContext()));
    call.resolve(result);
  }
}
