// Stand-in for the Moat analytics SDK's MoatAdEvent (com.moat.analytics.mobile.nbz): an event type
// with the ad's playhead (ms) when known.
package com.moat.analytics.mobile.nbz;

public class MoatAdEvent {
  public static final Double VOLUME_MUTED = 0.0;
  public static final Double VOLUME_UNMUTED = 1.0;

  private final MoatAdEventType type;
  private final Integer adPlayhead;

  public MoatAdEvent(MoatAdEventType type) {
    this(type, null);
  }

  public MoatAdEvent(MoatAdEventType type, Integer adPlayhead) {
    this.type = type;
    this.adPlayhead = adPlayhead;
  }

  @Override
  public String toString() {
    return adPlayhead != null ? type + "@" + adPlayhead : type.toString();
  }
}
