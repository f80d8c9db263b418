// Stand-in for the Google IMA SDK's web page controller: it loads no page, so no message is
// sent or received.
package com.google.ads.interactivemedia.a.a;

import android.content.Context;

public class d {
  /** Receives the page's messages. */
  public interface a {
    void a(b message);
  }

  public d(Context context) {
  }

  public void a(a listener) {
  }

  public void a(String baseUrl) {
  }

  public void a(b message) {
  }
}
