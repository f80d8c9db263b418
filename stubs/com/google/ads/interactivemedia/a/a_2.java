// Stand-in for the Google IMA SDK's internal ad bridge interface, as a/a.java implements it.
package com.google.ads.interactivemedia.a;

import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

public interface a_2 {
  /** An ad creative: the video ad or a companion. */
  class a {
    public a(String url, String clickThru) {
    }

    public a(int companionId, String key, String src, String clickThru) {
    }
  }

  /** Playback listener of one ads manager. */
  interface b {
    void a(String code, String message);
  }

  /** Ad load listener. */
  interface c {
    void a(String userContext, String code, String message);

    void a(String userContext, String adsManagerId, a videoAd, Map<String, List<a>> companions);
  }

  void a(c listener);

  void a(String adsManagerId, b listener);

  void a(String userContext, Map<String, String> optParams);

  void a(String adsManagerId, String eventType);

  void a(String adsManagerId, int id);

  void a(String adsManagerId);

  void b(String url);

  void a(String adsManagerId, a creative, ViewGroup adContainer);
}
