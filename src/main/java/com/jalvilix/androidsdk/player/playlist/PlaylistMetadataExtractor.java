package com.jalvilix.androidsdk.player.playlist;

import android.content.Context;

import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.Logger;
import com.google.common.collect.ImmutableSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Utility class that parses specific information about a playlist. Can download a
 * playlist if needed.
 */
public class PlaylistMetadataExtractor {
  /**
   * Whitelist of tags parsed from the playlist; any other "#JALVILIX" line is ignored.
   */
  static final ImmutableSet<String> CUE_TAGS = ImmutableSet.of(
      "#JALVILIX-STREAM-CUE",
      "#JALVILIX-STREAM-CUE-SEC",
      "#JALVILIX-STREAM-INFO",
      "#JALVILIX-SEGMENT-INFO",
      "#JALVILIX-STREAM-ID",
      "#JALVILIX-TIMED-METADATA",
      "#JALVILIX-CDN-PROVIDER",
      "#JALVILIX-SESSION-ID"
  );

  private final Context context;

  public PlaylistMetadataExtractor(Context context) {
    this.context = context;
  }

  /**
   * Unknown tags fall through with no effect. If a tag appears more than once, its last occurrence
   * wins.
   */
  private void applyTag(PlaylistMetadata.Builder builder, String tag, String valueStr) {
    switch (tag) {
      case "#JALVILIX-STREAM-CUE":
        builder.setStreamCue(valueStr);
        break;
      case "#JALVILIX-STREAM-CUE-SEC":
        builder.setStreamCueSec(valueStr);
        break;
      case "#JALVILIX-STREAM-INFO":
        builder.setStreamInfo(valueStr);
        break;
      case "#JALVILIX-STREAM-ID":
        builder.setStreamId(valueStr);
        break;
      case "#JALVILIX-SEGMENT-INFO":
        builder.setSegmentInfo(valueStr);
        break;
      case "#JALVILIX-TIMED-METADATA":
        builder.setTimedMetadata(valueStr);
        break;
      case "#JALVILIX-CDN-PROVIDER":
        builder.setCdnProvider(valueStr);
        break;
      case "#JALVILIX-SESSION-ID":
        builder.setSessionId(valueStr);
        break;
    }
  }

  /**
   * Parse a file to find the relevant metadata.
   *
   * @param file m3u8 playlist file
   *
   * @return {@link PlaylistMetadata} with parsed data.
   */
  public PlaylistMetadata parseFile(File file) throws IOException {
    PlaylistMetadata.Builder builder = PlaylistMetadata.builder();

    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file.getAbsolutePath()))) {
      String line;
      while ((line = bufferedReader.readLine()) != null) {
        // The tag name is everything before the first colon.
        if (line.contains(":") && line.startsWith("#JALVILIX")) {
          String tag = line.substring(0, line.indexOf(':'));
          if (CUE_TAGS.contains(tag)) {
            // The value starts after the colon, skipping one optional separator character
            // such as a space; a line ending at the colon yields an empty value.
            applyTag(builder, tag, line.substring(line.indexOf(':') + 1).replaceFirst("^\\s", ""));
          }
        }
      }
    }

    return builder.build();
  }

  /**
   * Download a playlist file, save it to the application cache directory, then parse the file
   * to find the relevant metadata.
   *
   * @param url url of the m3u8 playlist
   *
   * @return {@link PlaylistMetadata} with downloaded data.
   */
  public PlaylistMetadata downloadAndParse(String url) throws IOException {
    // A new temp file is created in the cache dir on every call.
    File playlistFile = File.createTempFile("cached-playlist", "m3u8", context.getCacheDir());

    try {
      // The 3 is passed to HttpUtil as given.
      HttpUtil.downloadToFile(url, 3, playlistFile);
      Logger.logDebug("JalvilixPlaylistMetadataExtractor", "Downloaded playlist.");
    } catch (Exception e) {
      // A failed download is only logged, so the possibly empty temp file is still parsed and
      // yields metadata with all fields null.
      e.printStackTrace();
    }

    return parseFile(playlistFile);
  }
}
