// Stand-in for Google PAL's NonceLoader (an ad service, not rebuilt): makes a NonceManager on a
// background thread and completes the returned task with it. The nonce is the URL-safe Base64 of
// the SHA-256 of the request's values and the time of the load, so each load gives a new nonce.
package com.google.ads.interactivemedia.pal;

import android.content.Context;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class NonceLoader {
  public NonceLoader(Context context, ConsentSettings consentSettings) {}

  public Task<NonceManager> loadNonceManager(NonceRequest request) {
    TaskCompletionSource<NonceManager> source = new TaskCompletionSource<>();
    String seed = request + "|" + System.nanoTime();
    new Thread(() -> {
      try {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
        source.setResult(new NonceManager(Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)));
      } catch (Exception e) {
        source.setException(e);
      }
    }, "NonceLoader").start();
    return source.getTask();
  }
}
