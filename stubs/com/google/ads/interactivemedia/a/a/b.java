// Stand-in for the Google IMA SDK's bridge message: a type and its string fields.
package com.google.ads.interactivemedia.a.a;

import java.util.HashMap;
import java.util.Map;

public class b {
  private final String type;
  private final Map<String, String> data = new HashMap<String, String>();

  private b(String type) {
    this.type = type;
  }

  public static b a(String type, String... keysAndValues) {
    b message = new b(type);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      message.data.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return message;
  }

  public String a() {
    return type;
  }

  public Map<String, String> b() {
    return data;
  }
}
