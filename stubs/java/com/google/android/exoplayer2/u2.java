// Stand-in for ExoPlayer 2's MediaItem (u2) with its Builder (u2.c), LocalConfiguration (u2.h),
// AdsConfiguration (u2.b), DrmConfiguration (u2.f) and bundle creator (u2.i), under the shrunk
// names the code calls.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Bundle;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class u2 {
  final String mediaId;
  /** localConfiguration; null without a URI. */
  public final h c;
  /** mediaMetadata (the code reads it under both names). */
  public final v2 e;
  public final v2 e_3;

  u2(String mediaId, h localConfiguration, v2 metadata) {
    this.mediaId = mediaId;
    c = localConfiguration;
    e = metadata;
    e_3 = metadata;
  }

  /** buildUpon */
  public c b() {
    c builder = new c();
    builder.mediaId = mediaId;
    builder.metadata = e;
    if (c != null) {
      builder.uri = c.a_4;
      builder.mimeType = c.b;
      builder.ads = c.ads;
      builder.drm = c.drm;
      builder.customCacheKey = c.customCacheKey;
      builder.streamKeys = c.streamKeys;
    }
    return builder;
  }

  public static final class h {
    public final Uri a_4;
    public final String b;
    public final b ads;
    public final f drm;
    public final String customCacheKey;
    public final List<?> streamKeys;

    h(Uri uri, String mimeType, b ads, f drm, String customCacheKey, List<?> streamKeys) {
      a_4 = uri;
      b = mimeType;
      this.ads = ads;
      this.drm = drm;
      this.customCacheKey = customCacheKey;
      this.streamKeys = streamKeys;
    }
  }

  public static final class c {
    String mediaId = "";
    Uri uri;
    String mimeType;
    b ads;
    f drm;
    String customCacheKey;
    List<?> streamKeys = Collections.emptyList();
    v2 metadata = v2.EMPTY;

    public c() {}

    /** setMediaId */
    public c f(String id) {
      mediaId = id;
      return this;
    }

    /** setUri */
    public c l(Uri value) {
      uri = value;
      return this;
    }

    /** setAdsConfiguration */
    public c b(b value) {
      ads = value;
      return this;
    }

    /** setDrmConfiguration */
    public c d(f value) {
      drm = value;
      return this;
    }

    /** setCustomCacheKey */
    public c c(String value) {
      customCacheKey = value;
      return this;
    }

    /** setMimeType */
    public c h(String value) {
      mimeType = value;
      return this;
    }

    /** setStreamKeys */
    public c i(List<?> value) {
      streamKeys = value == null ? Collections.emptyList() : value;
      return this;
    }

    /** setMediaMetadata */
    public c g(v2 value) {
      metadata = value;
      return this;
    }

    public u2 a() {
      h local = uri == null ? null : new h(uri, mimeType, ads, drm, customCacheKey, streamKeys);
      return new u2(mediaId, local, metadata);
    }
  }

  /** AdsConfiguration: the ad tag URI. */
  public static final class b {
    public final Uri adTagUri;

    b(Uri adTagUri) {
      this.adTagUri = adTagUri;
    }

    public static final class a {
      private final Uri adTagUri;

      public a(Uri adTagUri) {
        this.adTagUri = adTagUri;
      }

      public b c() {
        return new b(adTagUri);
      }
    }
  }

  /** DrmConfiguration: scheme, license URI and request headers, offline key set id. */
  public static final class f {
    public final UUID scheme;
    public final String licenseUri;
    public final Map<String, String> headers;
    public final boolean multiSession;
    public final byte[] keySetId;

    f(a builder) {
      scheme = builder.scheme;
      licenseUri = builder.licenseUri;
      headers = builder.headers;
      multiSession = builder.multiSession;
      keySetId = builder.keySetId;
    }

    public static final class a {
      private final UUID scheme;
      private String licenseUri;
      private Map<String, String> headers = Collections.emptyMap();
      private boolean multiSession;
      private byte[] keySetId;

      public a(UUID scheme) {
        this.scheme = scheme;
      }

      /** setLicenseUri */
      public a l(String uri) {
        licenseUri = uri;
        return this;
      }

      /** setMultiSession */
      public a m(boolean value) {
        multiSession = value;
        return this;
      }

      /** setLicenseRequestHeaders */
      public a k(Map<String, String> value) {
        headers = value == null ? Collections.emptyMap() : value;
        return this;
      }

      /** setKeySetId */
      public a j(byte[] value) {
        keySetId = value;
        return this;
      }

      public f i() {
        return new f(this);
      }
    }
  }

  /**
   * The bundle creator: a media item from a bundle. In this stand-in the bundle is the item's
   * metadata extras, so a(bundle).e.G is that bundle.
   */
  public static final class i {
    private i() {}

    public static u2 a(Bundle bundle) {
      return new c().g(new v2(bundle)).a();
    }
  }
}
