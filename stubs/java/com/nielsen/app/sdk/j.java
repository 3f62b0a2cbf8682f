// Stand-in for the Nielsen App SDK's notifier interface (com.nielsen.app.sdk), under the shrunk
// name `j` the SDK implements.
package com.nielsen.app.sdk;

public interface j {
  void onPlayheadUpdate(long timestamp, int state, String description);
}
