package com.elvivo.nxd_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import com.example.nxd_app.AppHarness;
import com.example.nxd_app.MainActivity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

  /** Delivers to the service the manifest declares for messaging events; returns what is posted. */
  private List<Notification> push(Intent intent, String... keyValues) throws Exception {
    manager.cancelAll();
    for (int i = 0; i < keyValues.length; i += 2) {
      intent.putExtra(keyValues[i], keyValues[i + 1]);
    }
    Intent filter = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
    ResolveInfo service = app.getPackageManager().queryIntentServices(filter, 0).get(0);
    @SuppressWarnings("unchecked")
    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.serviceInfo.name);
    Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    return shadowOf(manager).getAllNotifications();
  }

  private List<Notification> alert(String... keyValues) throws Exception {
    return push(new Intent("com.google.firebase.MESSAGING_EVENT"), keyValues);
  }

  private static String text(Notification n) {
    return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
  }

  @Test
  public void alertPostsOneNotificationOnTheWeatherChannel() throws Exception {
    List<Notification> posted = alert("typ", "alert", "locKey", "P_10_2", "startMin", "12");
    assertEquals(1, posted.size());
    assertEquals("weather_channel", posted.get(0).getChannelId());
    assertEquals("Rain will begin in about 12 minutes.", text(posted.get(0)));
    NotificationChannel channel = manager.getNotificationChannel("weather_channel");
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertFalse(channel.canShowBadge());
  }

  @Test
  public void alertTextRules() throws Exception {
    assertEquals("NWS alert: Tornado Warning", text(alert("typ", "alert", "locKey", "TO_W").get(0)));
    assertEquals("XX_Q", text(alert("typ", "alert", "locKey", "XX_Q", "startMin", "5").get(0)));
    // a start time that is not a number is no start time
    assertEquals("Rain will begin in about %d minutes.", text(alert("typ", "alert", "locKey", "P_10_2", "startMin", "").get(0)));
    assertTrue(alert("locKey", "TO_W").isEmpty());
    assertTrue(alert("typ", "alert").isEmpty());
  }

  @Test
  public void tapOpensMainActivityWithTheAlertLink() throws Exception {
    AppHarness harness = new AppHarness();
    alert("typ", "alert", "locKey", "TO_W").get(0).contentIntent.send();
    Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("station://weather-alerts?loc-key=TO_W", opened.getDataString());
    harness.controller.newIntent(opened);
    assertTrue(harness.dartCalls.contains("flutter/navigation pushRouteInformation"));
  }

  @Test
  public void newTokenIsLogged() throws Exception {
    push(new Intent("com.google.firebase.messaging.NEW_TOKEN"), "token", "tok-1");
    assertTrue(ShadowLog.getLogsForTag("FirebaseMessageReceiver").stream()
        .anyMatch(log -> log.msg.equals("onNewToken: tok-1")));
  }
}
