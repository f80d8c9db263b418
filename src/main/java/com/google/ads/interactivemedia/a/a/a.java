/*
 * Relays ad calls through a d controller and routes its messages back. The constructor registers a
 * callback so that each message the controller reports reaches the message handler, and only then
 * calls controller.a with the page address. Ad requests become "requestAd" messages held in a
 * bounded queue until a "webViewLoaded" message sets pageLoaded, and the queue is then drained to
 * the controller. Event, companion and unload calls go out at once. Incoming "video" and "error"
 * messages go to the single load listener, or to the playback listener registered under the
 * message's adsManagerId.
 */
package com.google.ads.interactivemedia.a.a;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.a.a_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad bridge implementation that exchanges messages with the native SDK web page.
 */
public final class a implements a_2 {
  private final d controller;
  private final Context context;

  /**
   * Keyed by adsManagerId. A second registration for the same id replaces the first, and unloading
   * removes the entry.
   */
  private final Map<String, a_2.b> playbackListeners = new HashMap<String, a_2.b>();

  private a_2.c loadListener;
  /**
   * Set when the "webViewLoaded" message is handled. It is volatile so that threads queuing
   * requests see that write.
   */
  private volatile boolean pageLoaded = false;

  /**
   * Holds requests made before the page has loaded. Capacity is 100, and add throws
   * IllegalStateException if a 101st request is queued before a drain.
   */
  private final BlockingQueue<com.google.ads.interactivemedia.a.a.b> pendingRequests =
      new ArrayBlockingQueue<com.google.ads.interactivemedia.a.a.b>(100);


  private a(Context context, final d controller, String baseUrl) {
    this.controller = controller;
    this.context = context;

    // The handler is registered before loading starts.
    controller.a(new d.a() {
      @Override public void a(com.google.ads.interactivemedia.a.a.b message) {
        com.google.ads.interactivemedia.a.a.a.this.a(message);
      }
    });
    controller.a(baseUrl);
  }

  public a(Context context) {
    this(context, new d(context), "https://s0.2mdn.net/instream/html5/native/native_sdk.html");
  }

  @Override public final void a(a_2.c listener) {
    this.loadListener = listener;
  }

  @Override public final void a(String adsManagerId, a_2.b listener) {
    playbackListeners.put(adsManagerId, listener);
  }

  /**
   * Example: network type 1 with subtype 0 gives "android:1:0", while a missing permission or no
   * active network gives "android:0". Release 4.4 with package com.example.app gives env
   * "android4.4:0.4:com.example.app".
   */
  @Override public final void a(String userContext, Map<String, String> optParams) {
    String network;
    if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
        != PackageManager.PERMISSION_GRANTED) {
      Log.w("IMASDK", "Host application doesn't have ACCESS_NETWORK_STATE permission");
      network = "android:0";
    } else {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
      network = netInfo == null ? "android:0"
          : String.format("android:%d:%d", netInfo.getType(), netInfo.getSubtype());
    }
    String env = String.format("android%s:%s:%s", Build.VERSION.RELEASE, "0.4",
        context.getPackageName());

    com.google.ads.interactivemedia.a.a.b message = com.google.ads.interactivemedia.a.a.b.a("requestAd",
        "userContext", userContext, "mimeType", "video/mp4", "network",
        network, "env", env);
    // optParams are added after the fixed fields, so on a duplicate key such as mimeType the
    // caller's value wins in that map.
    message.b().putAll(optParams);
    pendingRequests.add(message);

    if (pageLoaded) {
      a();
    }
  }

  /**
   * Sends queued requests to the controller in arrival order until poll returns null on an empty
   * queue. It runs after queuing once loaded, and again on page load.
   */
  private void a() {
    while (true) {
      com.google.ads.interactivemedia.a.a.b message = pendingRequests.poll();
      if (message == null) break;
      controller.a(message);
    }
  }

  @Override public final void a(String adsManagerId, String eventType) {
    controller.a(
        com.google.ads.interactivemedia.a.a.b.a("vastEvent", "adsManagerId", adsManagerId, "eventType", eventType));
  }

  @Override
  public final void a(String adsManagerId, int id) {
    controller.a(
        com.google.ads.interactivemedia.a.a.b.a("companionViewEvent", "adsManagerId", adsManagerId,
            "companionId", Integer.toString(id)));
  }

  @Override public final void a(String adsManagerId) {
    controller.a(com.google.ads.interactivemedia.a.a.b.a("unloadAd", "adsManagerId", adsManagerId));
    // Once the listener is removed, a later adPlayError for this id is logged as coming from an
    // unknown manager.
    playbackListeners.remove(adsManagerId);
  }

  @Override public final void b(String url) {
    Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    context.startActivity(openIntent);
  }

  /**
   * Processes a single message received from the web page.
   */
  protected final void a(com.google.ads.interactivemedia.a.a.b message) {
    String type = message.a();
    Map<String, String> data = message.b();

    // Load errors go to loadListener and play errors to the listener for adsManagerId. "log" text
    // goes to logcat, "webViewLoaded" drains the queue, and "video" is parsed into an ad.
    if (type.equals("error")) {
      Map<String, String> detail = message.b();
      String errorType = detail.get("type");
      if (errorType.equals("adLoadError")) {
        loadListener.a(detail.get("userContext"),
            detail.get("code"), detail.get("message"));
      } else if (errorType.equals("adPlayError")) {
        a_2.b playbackListener = playbackListeners.get(detail.get("adsManagerId"));
        if (playbackListener == null) {
          Log.w("IMASDK", "Error for unknown manager: " + message);
          return;
        }
        playbackListener.a(detail.get("code"), detail.get("message"));
      } else {
        Log.w("IMASDK", "Unknown error: " + message);
      }
    } else if (type.equals("log")) {
      Log.i("IMASDK", data.get("m"));
    } else if (type.equals("webViewLoaded")) {
      Log.i("IMASDK", "SDK loaded");
      pageLoaded = true;
      a();
    } else if (type.equals("video")) {
      // A missing responseJSON, or a missing url, clickThru or userContext key, is only logged,
      // and loadListener is not called.
      try {
        JSONObject response = new JSONObject(data.get("responseJSON"));
        String adsManagerId = data.get("adsManagerId");
        Map<String, List<a_2.a>> companionAdMap = a(response);
        a_2.a videoAd = new a_2.a(response.getString("url"),
            response.getString("clickThru"));
        loadListener.a(response.getString("userContext"), adsManagerId, videoAd,
            companionAdMap);
      } catch (Exception e) {
        // Parse error
        Log.e("IMASDK", "Error parsing video ad response");
      }
    } else {
      Log.w("IMASDK", "Unknown message: " + message);
    }
  }

  /**
   * Example: {"companions":{"300x250":[{"companionId":7,"src":s,"clickThru":t}]}} maps "300x250"
   * to a one-item list built from 7, "300x250", s and t. With no "companions" key the map is
   * empty, and a missing field throws JSONException.
   */
  private static Map<String, List<a_2.a>> a(JSONObject response)
      throws JSONException {
    Map<String, List<a_2.a>> companionMap;
    if (!response.has("companions")) {
      companionMap = new HashMap<String, List<a_2.a>>(0);
    } else {
      JSONObject companions = response.getJSONObject("companions");
      companionMap = new HashMap<String, List<a_2.a>>();

      for (Iterator<String> it = companions.keys(); it.hasNext(); ) {
        String key = it.next();
        JSONArray companionList = companions.getJSONArray(key);
        List<a_2.a> creatives = new ArrayList<a_2.a>();
        int len = companionList.length();
        for (int i = 0; i < len; i++) {
          JSONObject companion = companionList.getJSONObject(i);
          a_2.a creative = new a_2.a(companion.getInt("companionId"),
              key,
              companion.getString("src"), companion.getString("clickThru"));
          creatives.add(creative);
        }
        companionMap.put(key, creatives);
      }
    }
    return companionMap;
  }

  /**
   * Replaces every child of adContainer with a single new c view, built from this object, the
   * manager id and the creative.
   */
  @Override public final void a(String adsManagerId, a_2.a creative,
      ViewGroup adContainer) {
    adContainer.removeAllViews();
    adContainer.addView(new com.google.ads.interactivemedia.a.a.c(adContainer.getContext(), this, adsManagerId, creative));
  }
}
