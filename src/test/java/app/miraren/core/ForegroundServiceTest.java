/*
 * Robolectric tests that build ForegroundService through a ServiceController, then check its
 * foreground state, the alarms held by ShadowAlarmManager, the scheduler's SharedPreferences
 * ledger and the markers in ShadowLog. Small Intent builders cover the public stop-after option
 * and the diagnostic run, and alarms are fired with the main looper drained so the receiver and
 * receiveAlarm run as on a device. Every test begins with BOOT_COUNT 1; job5 changes it to show
 * that an alarm from another boot is ignored.
 */
package app.miraren.core;

import static app.miraren.core.ForegroundServiceRunLimitScheduler.GC_SLOTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** Starts the service as Android does and fires its alarm through the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundServiceTest {
  private static final int DATA_SYNC = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  /**
   * Opens the same preferences file the scheduler writes tickets to, so tests can seed and inspect
   * records directly.
   */
  private final SharedPreferences ledger =
      app.getSharedPreferences(ForegroundServiceRunLimitScheduler.PREFS, 0);

  @Before
  public void bootCount() {
    // A device always has BOOT_COUNT; Robolectric does not, so set it as the system would.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
  }

  /**
   * Title and body become the notification text, and options go under the android key, where null
   * means no public limit.
   */
  private Intent intent(Bundle options) {
    Bundle payload = new Bundle();
    payload.putString("title", "Syncing");
    payload.putString("body", "Accounts");
    payload.putBundle("android", options);
    return new Intent(app, ForegroundService.class).putExtra("notification", payload);
  }

  private static Bundle stopAfter(long ms, int... types) {
    Bundle options = new Bundle();
    options.putLong("foregroundServiceBestEffortStopAfterMs", ms);
    options.putIntArray("foregroundServiceTypes", types);
    return options;
  }

  /**
   * Diagnostic start with no options, so only the run and duration extras decide whether a limit
   * is armed.
   */
  private Intent smoke(String run, long duration) {
    return intent(null).putExtra("run", run).putExtra("duration", duration);
  }

  /**
   * Creates the service and delivers one start with startId 1; the controller lets a test restart
   * or destroy the same instance.
   */
  private static ServiceController<ForegroundService> start(Intent intent) {
    return Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
  }

  /**
   * Idling the main looper delivers the alarm's broadcast to the receiver before the test asserts
   * on the service.
   */
  private void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
    alarms.fireAlarm(alarm);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Ledger keys other than the slot pointers, which stay for reuse. */
  private List<String> records() {
    return ledger.getAll().keySet().stream()
        .filter(k -> !k.startsWith("gc/slot/"))
        .collect(Collectors.toList());
  }

  /**
   * Logs accumulate over every start in a test, so a match may come from any earlier start unless
   * ShadowLog is cleared.
   */
  private static boolean logged(String text) {
    return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
  }

  /**
   * The type goes into both the token's last digit and the type field, so types 1 and 2 yield
   * distinct keys for the same process.
   */
  private static String orphan(String process, int type) {
    String token = "00000000-0000-0000-0000-00000000000" + type;
    return "{\"schema\":1,\"boot\":1,\"process\":\"" + process + "\",\"instance\":\"" + token
        + "\",\"run\":\"old\",\"epoch\":\"" + token + "\",\"generation\":1,\"runGeneration\":1,"
        + "\"token\":\"" + token + "\",\"firstSuccessfulPromotionElapsed\":100,"
        + "\"deadlineElapsed\":5100,\"type\":" + type + "}";
  }

  @Test
  public void job1_startsInTheForegroundAsDataSync() {
    ForegroundService service = start(intent(null)).get();
    assertFalse(shadowOf(service).isForegroundStopped());
    assertEquals(DATA_SYNC, service.getForegroundServiceType());
    assertEquals(
        "Syncing", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
  }

  @Test
  public void job2_publicOptionStopsTheServiceAtPromotionPlusItsTime() {
    // Read before starting; the Robolectric clock does not advance by itself, so the trigger lands
    // exactly 5000 ms after this value.
    long promotedAt = SystemClock.elapsedRealtime();
    ServiceController<ForegroundService> c = start(intent(stopAfter(5000, DATA_SYNC)));
    assertEquals(1, alarms.getScheduledAlarms().size());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
    assertEquals(promotedAt + 5000, alarm.getTriggerAtMs());
    // One ticket leaves two entries: its record and its /state key.
    assertEquals(2, records().size());
    fire(alarm);
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
    assertTrue(shadowOf(c.get()).getNotificationShouldRemoved());
    c.destroy();
    // Destroy after the stop cancels the ticket, which deletes both entries.
    assertTrue(records().isEmpty());
  }

  @Test
  public void job2_rejectedOptionsArmNothingAndTheServiceRunsOn() throws Exception {
    // Two service types OR-ed together are refused, and the service keeps running without a limit.
    ForegroundService service =
        start(intent(stopAfter(5000, DATA_SYNC, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION))).get();
    assertTrue(logged("REQUEST_REJECTED"));
    assertTrue(logged("requires single dataSync"));
    assertFalse(shadowOf(service).isForegroundStopped());
    // A deadline past Long.MAX_VALUE is refused by the ticket.
    start(intent(stopAfter(Long.MAX_VALUE, DATA_SYNC)));
    assertTrue(logged("ArithmeticException"));
    // Clearing the log makes the next assertion speak for the third start alone.
    ShadowLog.clear();
    // A receiver that is not private to the app is refused too.
    ActivityInfo receiver = app.getPackageManager().getReceiverInfo(
        new ComponentName(app, ForegroundServiceRunLimitReceiver.class), 0);
    receiver.exported = true;
    shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
    start(intent(stopAfter(5000, DATA_SYNC)));
    assertTrue(logged("requires single dataSync"));
    // None of the three starts scheduled an alarm.
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void job3_diagnosticRunStopsTheDebuggableService() throws Exception {
    // The diagnostic run is accepted only while the app is flagged debuggable.
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    ServiceController<ForegroundService> c = start(smoke("smoke_1", 2000));
    // Picks the ticket record, the one ledger key without the /state suffix, to check that the run
    // id was stored.
    String record = (String) ledger.getAll().get(records().stream()
        .filter(k -> !k.endsWith("/state")).findFirst().get());
    assertEquals("smoke_1", new org.json.JSONObject(record).getString("run"));
    // Arming also runs a collection pass over the ledger, which logs GC_RESULT.
    assertTrue(logged("GC_RESULT"));
    fire(alarms.peekNextScheduledAlarm());
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
  }

  @Test
  public void job3_badDiagnosticRequestsArmNothing() {
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    // An id with a space and a bang, then a zero duration, are both refused before any alarm is
    // set.
    start(smoke("bad id!", 2000));
    start(smoke("smoke_1", 0));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertTrue(logged("IllegalArgumentException"));
    // Clearing the flag turns an otherwise valid diagnostic request into an IllegalStateException.
    app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    start(smoke("smoke_1", 2000));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertTrue(logged("IllegalStateException"));
  }

  @Test
  public void job4_collectionRemovesAnotherProcessesOrphanAndKeepsMalformedRecords() {
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    String other = "11111111-1111-1111-1111-111111111111";
    String orphan = "ticket/" + other + "/00000000-0000-0000-0000-000000000001";
    String malformed = "ticket/" + other + "/00000000-0000-0000-0000-000000000002";
    SharedPreferences.Editor e = ledger.edit();
    // Both records claim another process id and are left in the ARMED state.
    e.putString(orphan, orphan(other, 1)).putString(orphan + "/state", "ARMED");
    e.putString(malformed, orphan(other, 2)).putString(malformed + "/state", "ARMED");
    // Every pass of eight slots meets both, wherever the shared cursor stands.
    for (int slot = 0; slot < GC_SLOTS; slot++) e.putString("gc/slot/" + slot, slot % 2 == 0 ? orphan : malformed);
    e.commit();
    start(smoke("smoke_1", 2000));
    assertFalse(ledger.contains(orphan));
    assertFalse(ledger.contains(orphan + "/state"));
    // The record seeded with type 2 survives, and the log counts exactly one removal.
    assertTrue(ledger.contains(malformed));
    assertTrue(logged("removed=1"));
  }

  @Test
  public void job5_alarmsThatAreNotTheCurrentTicketsAreIgnored() throws Exception {
    ServiceController<ForegroundService> c = start(intent(stopAfter(5000, DATA_SYNC)));
    ForegroundServiceRunLimitReceiver receiver = new ForegroundServiceRunLimitReceiver();
    // A null Intent and an unrelated action leave no ALARM_IGNORED marker.
    receiver.onReceive(app, null);
    receiver.onReceive(app, new Intent("other"));
    assertFalse(logged("ALARM_IGNORED"));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    // A changed boot count makes the real alarm look like one from another boot, so it is ignored
    // and the service keeps running.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 2);
    fire(alarm);
    assertTrue(logged("ALARM_IGNORED"));
    assertFalse(shadowOf(c.get()).isStoppedBySelf());
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
    // With the boot count restored but the ledger emptied, the same alarm still stops nothing.
    ledger.edit().clear().commit();
    // Sends the alarm's PendingIntent directly instead of through fire, then drains the looper the
    // same way.
    alarm.operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(shadowOf(c.get()).isStoppedBySelf());
  }

  @Test
  public void job6_destroyOrANewRequestCancelsTheAlarmAndRecord() {
    ServiceController<ForegroundService> c = start(intent(stopAfter(5000, DATA_SYNC)));
    // A second start on the same instance replaces the ticket; one alarm and two entries show the
    // first was cancelled.
    c.withIntent(intent(stopAfter(9000, DATA_SYNC))).startCommand(0, 2);
    assertEquals(1, alarms.getScheduledAlarms().size());
    assertEquals(2, records().size());
    c.destroy();
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertTrue(records().isEmpty());
  }

  @Test
  public void job6_aFullLedgerArmsNothingAndOverwritesNoRecord() {
    SharedPreferences.Editor e = ledger.edit();
    // Fills every slot so the scheduler has no room for a new ticket.
    for (int slot = 0; slot < GC_SLOTS; slot++) e.putString("gc/slot/" + slot, "kept" + slot);
    e.commit();
    start(intent(stopAfter(5000, DATA_SYNC)));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertTrue(logged("GC_CAPACITY"));
    // The seeded slots keep their values and no ticket record is written.
    for (int slot = 0; slot < GC_SLOTS; slot++) assertEquals("kept" + slot, ledger.getString("gc/slot/" + slot, null));
    assertTrue(records().isEmpty());
  }
}
