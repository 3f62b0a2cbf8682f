// Stand-in for Play services' Task (com.google.android.gms.tasks), the outcome of an asynchronous
// call. `q()` is the shrunk name the SDK calls for isSuccessful. Listeners run on the main looper,
// also when added after the task has completed.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
  private boolean complete;
  private TResult result;
  private Exception exception;

  Task() {}

  /** isSuccessful: completed with a result and no exception. */
  public synchronized boolean q() {
    return complete && exception == null;
  }

  public synchronized TResult getResult() {
    if (!complete) {
      throw new IllegalStateException("Task is not yet complete");
    }
    if (exception != null) {
      throw new RuntimeException(exception);
    }
    return result;
  }

  public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    listeners.add(listener);
    if (complete) {
      notifyListeners();
    }
    return this;
  }

  synchronized void complete(TResult value, Exception error) {
    if (complete) {
      throw new IllegalStateException("Task is already complete");
    }
    complete = true;
    result = value;
    exception = error;
    notifyListeners();
  }

  private void notifyListeners() {
    final List<OnCompleteListener<TResult>> due = new ArrayList<>(listeners);
    listeners.clear();
    handler.post(() -> {
      for (OnCompleteListener<TResult> listener : due) {
        listener.onComplete(this);
      }
    });
  }
}
