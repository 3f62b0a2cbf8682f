// Stand-in for the Adobe Experience Platform Mobile SDK's Media extension (com.adobe.marketing.mobile):
// builds the media, chapter, ad break, ad and QoE info maps and makes trackers that record what
// they are given in MobileCore.CALLS.
package com.adobe.marketing.mobile;

import java.util.HashMap;

public final class Media {
  private Media() {}

  public enum MediaType { Video }

  public enum Event {
    AdBreakStart, AdBreakComplete, AdStart, AdComplete, ChapterStart, ChapterComplete, SeekStart,
    SeekComplete, BufferStart, BufferComplete, BitrateChange
  }

  public static void registerExtension() throws InvalidInitException {
    MobileCore.registerExtension("Media");
  }

  public static MediaTracker createTracker() {
    MobileCore.record("createTracker");
    return new MediaTracker();
  }

  public static HashMap<String, Object> createMediaObject(String name, String id, double length, String streamType, MediaType mediaType) {
    HashMap<String, Object> info = new HashMap<>();
    info.put("name", name);
    info.put("id", id);
    info.put("length", length);
    info.put("streamType", streamType);
    info.put("mediaType", mediaType);
    return info;
  }

  public static HashMap<String, Object> createChapterObject(String name, long position, double length, double startTime) {
    HashMap<String, Object> info = new HashMap<>();
    info.put("name", name);
    info.put("position", position);
    info.put("length", length);
    info.put("startTime", startTime);
    return info;
  }

  public static HashMap<String, Object> createAdBreakObject(String name, long position, double startTime) {
    HashMap<String, Object> info = new HashMap<>();
    info.put("name", name);
    info.put("position", position);
    info.put("startTime", startTime);
    return info;
  }

  public static HashMap<String, Object> createAdObject(String name, String id, long position, double length) {
    HashMap<String, Object> info = new HashMap<>();
    info.put("name", name);
    info.put("id", id);
    info.put("position", position);
    info.put("length", length);
    return info;
  }

  public static HashMap<String, Object> createQoEObject(long bitrate, double startupTime, double fps, long droppedFrames) {
    HashMap<String, Object> info = new HashMap<>();
    info.put("bitrate", bitrate);
    info.put("startupTime", startupTime);
    info.put("fps", fps);
    info.put("droppedFrames", droppedFrames);
    return info;
  }
}
