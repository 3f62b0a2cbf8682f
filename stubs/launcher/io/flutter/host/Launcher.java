// Stand-in for the Dart side of this Flutter app: starts the app's launcher activity under
// Robolectric (the Android host here) and reads one host action per line from standard input:
//   call <channel> <method> [json]   a method call from Dart; its reply is printed
//   view <viewType> <id> [json]      Dart creates a platform view with these creation params
//   dispose <id>                     Dart disposes that platform view
//   click <id> [view id name]        the user clicks that platform view, or the view in it with
//                                    that resource id (e.g. preview_title)
//   push <json>                      the push service delivers a data message
//   token <token>                    the push service issues a new registration token
//   tap                              the user taps the newest notification
//   finish                           the top started activity finishes (its result goes back)
//   wait <ms>                        time passes; main-looper tasks due in it run
//   server                           starts the jalvilix video API stand-in (VideoApiServer) and
//                                    sets jalvilix.api.host to it; prints its base URL, which
//                                    later lines name as {server}
//   volume <n>                       the user sets the media volume (the system settings change)
// It prints each reply, each call native code makes to Dart ("dart <-"), the notifications
// posted, the activities started and finished, the views attached and the app's log lines.
package io.flutter.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  private Application app;
  private ActivityController<? extends Activity> main;
  private FlutterEngine engine;
  private final Deque<Started> started = new ArrayDeque<>();
  /** Notifications in the order they were posted (the shadow keeps them unordered). */
  private final List<Notification> notificationsSeen = new ArrayList<>();
  private int logsSeen;
  private String serverBase;

  public static void main(String[] args) {
    org.junit.runner.Result result = new JUnitCore().run(Launcher.class);
    result.getFailures().forEach(f -> System.out.println("launcher failed: " + f.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    main = Robolectric.buildActivity(activityClass(launch), launch).setup();
    engine = ((FlutterActivity) main.get()).getFlutterEngine();
    ((DartMessenger) engine.getDartExecutor().getBinaryMessenger()).addDartListener(new DartSide());
    System.out.println("started " + launch.getComponent().getClassName());
    settle();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      try {
        act(line);
      } catch (Exception | AssertionError e) {
        System.out.println("error: " + e);
      }
      settle();
    }
    main.pause().stop().destroy();
  }

  private void act(String line) throws Exception {
    if (serverBase != null) {
      line = line.replace("{server}", serverBase);
    }
    String[] word = line.split("\\s+", 4);
    switch (word[0]) {
      case "call":
        ((DartMessenger) engine.getDartExecutor().getBinaryMessenger()).dispatch(word[1],
            new MethodCall(word[2], word.length > 3 ? fromJson(word[3]) : null), new Reply(word[1] + " " + word[2]));
        break;
      case "view":
        PlatformView view = engine.getPlatformViewsController().createView(word[1],
            Integer.parseInt(word[2]), word.length > 3 ? fromJson(word[3]) : null);
        System.out.println("view " + word[2] + " attached: " + view.getView().getClass().getName());
        break;
      case "dispose":
        engine.getPlatformViewsController().disposeView(Integer.parseInt(word[1]));
        System.out.println("view " + word[1] + " disposed");
        break;
      case "click":
        View clicked = engine.getPlatformViewsController().getView(Integer.parseInt(word[1])).getView();
        if (word.length > 2) {
          clicked = clicked.findViewById(app.getResources().getIdentifier(word[2], "id", app.getPackageName()));
        }
        System.out.println("clicked: " + clicked.performClick());
        break;
      case "push":
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT");
        JSONObject data = new JSONObject(line.substring(line.indexOf('{')));
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
          String key = keys.next();
          push.putExtra(key, data.getString(key));
        }
        startPushService(push);
        break;
      case "token":
        startPushService(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", word[1]));
        break;
      case "tap":
        notificationsSeen.get(notificationsSeen.size() - 1).contentIntent.send();
        break;
      case "finish":
        started.peek().controller.get().finish();
        break;
      case "wait":
        for (long left = Long.parseLong(word[1]); left > 0; left -= 10) {
          Thread.sleep(10);
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        break;
      case "server":
        serverBase = com.jalvilix.host.VideoApiServer.start().base();
        System.setProperty("jalvilix.api.host", serverBase);
        System.out.println("video API at " + serverBase);
        break;
      case "volume":
        // the app reads the volume through the activity's AudioManager (one volume per manager here)
        ((AudioManager) main.get().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(word[1]), 0);
        app.getContentResolver().notifyChange(Settings.System.getUriFor(Settings.System.VOLUME_MUSIC), null);
        break;
      default:
        System.out.println("unknown action: " + word[0]);
    }
  }

  private void startPushService(Intent intent) throws ClassNotFoundException {
    Intent filter = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
    List<ResolveInfo> services = app.getPackageManager().queryIntentServices(filter, 0);
    @SuppressWarnings("unchecked")
    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
    Robolectric.buildService(cls, intent).create().startCommand(0, 1).destroy();
  }

  /** Runs what is due on the main looper, then prints what the app did. */
  private void settle() throws Exception {
    shadowOf(Looper.getMainLooper()).idle();
    List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
    for (; logsSeen < logs.size(); logsSeen++) {
      ShadowLog.LogItem item = logs.get(logsSeen);
      if (item.type >= Log.INFO) {
        System.out.println("log " + "VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg);
      }
    }
    for (Notification n : shadowOf(notificationManager()).getAllNotifications()) {
      if (notificationsSeen.stream().anyMatch(seen -> seen == n)) {
        continue;
      }
      notificationsSeen.add(n);
      System.out.println("notification posted on " + n.getChannelId() + ": "
          + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
      System.out.println("activity started: " + intent.getComponent().getClassName() + " action="
          + intent.getAction() + " data=" + intent.getData() + " extras=" + intent.getExtras());
      if (intent.getComponent().getClassName().equals(main.get().getClass().getName())) {
        main.newIntent(intent);
      } else {
        Started s = new Started();
        s.intent = intent;
        s.controller = Robolectric.buildActivity(activityClass(intent), intent).setup();
        started.push(s);
      }
    }
    while (!started.isEmpty() && started.peek().controller.get().isFinishing()) {
      Started s = started.pop();
      Activity done = s.controller.get();
      System.out.println("activity finished: " + done.getClass().getName() + " result=" + shadowOf(done).getResultCode());
      s.controller.pause().stop().destroy();
      shadowOf(main.get()).receiveResult(s.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
      settle();
    }
  }

  private NotificationManager notificationManager() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @SuppressWarnings("unchecked")
  private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
    return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
  }

  /** JSON from the host as the standard codec would decode it. */
  static Object fromJson(String json) throws Exception {
    return decode(new JSONTokener(json).nextValue());
  }

  private static Object decode(Object value) throws Exception {
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, decode(object.get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) {
        list.add(decode(array.get(i)));
      }
      return list;
    }
    return value == JSONObject.NULL ? null : value;
  }

  static String toJson(Object value) {
    Object wrapped = JSONObject.wrap(value);
    return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
  }

  private static final class Started {
    Intent intent;
    ActivityController<? extends Activity> controller;
  }

  private static final class DartSide implements BinaryMessenger {
    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {}

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
      System.out.println("dart <- " + channel + " " + call.method + " " + toJson(call.arguments));
      if (reply != null) {
        reply.success(null);
      }
    }
  }

  private static final class Reply implements MethodChannel.Result {
    private final String call;

    Reply(String call) {
      this.call = call;
    }

    @Override
    public void success(Object result) {
      System.out.println("reply " + call + ": " + toJson(result));
    }

    @Override
    public void error(String code, String message, Object details) {
      System.out.println("reply " + call + ": error " + code + " " + message + (details == null ? "" : " " + toJson(details)));
    }

    @Override
    public void notImplemented() {
      System.out.println("reply " + call + ": notImplemented");
    }
  }
}
