// Stand-in for the Amazon Publisher Services (APS/DTB) SDK, an ad service that is not rebuilt.
// A bid made from the request it answers: one slot entry per requested size.
package com.amazon.device.ads;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DTBAdResponse {
  private final Map<String, String> targeting = new LinkedHashMap<>();

  DTBAdResponse(List<DTBAdSize> sizes) {
    StringBuilder slots = new StringBuilder();
    int area = 0;
    for (DTBAdSize size : sizes) {
      if (slots.length() > 0) {
        slots.append(',');
      }
      slots.append(size.getSlotUUID()).append(':').append(size.getWidth()).append('x').append(size.getHeight());
      area = Math.max(area, size.getWidth() * size.getHeight());
    }
    targeting.put("amzn_b", UUID.randomUUID().toString());
    targeting.put("amzn_h", "localhost");
    targeting.put("amznslots", slots.toString());
    targeting.put("amznp", "p" + area / 1000);
  }

  Map<String, String> getTargeting() {
    return targeting;
  }
}
