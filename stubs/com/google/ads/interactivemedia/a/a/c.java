// Stand-in for the Google IMA SDK's companion ad view: an empty view.
package com.google.ads.interactivemedia.a.a;

import android.content.Context;
import android.view.View;

import com.google.ads.interactivemedia.a.a_2;

public class c extends View {
  public c(Context context, a bridge, String adsManagerId, a_2.a creative) {
    super(context);
  }
}
