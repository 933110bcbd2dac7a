/*
 * Runs a dataSync foreground service whose start Intent supplies the notification text and,
 * optionally, a run limit. Each onStartCommand promotes the service, keeps the first promotion
 * time, and hands ForegroundServiceRunLimitScheduler a Ticket built from this instance's counters,
 * after cancelling any earlier ticket. The receiver passes the scheduler's alarm to receiveAlarm
 * through the static running field. The service stops only when that alarm matches its current
 * ticket, and onDestroy cancels whatever ticket is still outstanding.
 */
package app.miraren.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import java.util.UUID;

import org.json.JSONException;

/**
 * The dataSync foreground service: posts the notification that its start Intent carries and, when
 * asked, stops itself after a best-effort run limit armed by ForegroundServiceRunLimitScheduler.
 */
public class ForegroundService extends Service {
  static final String CHANNEL = "foreground-service";
  static final int NOTIFICATION_ID = 1;
  /** Service runs in this process so far. */
  private static long runs;
  /** The running instance, for the alarm that the receiver forwards. */
  private static ForegroundService running;

  private final String instance = UUID.randomUUID().toString();
  private final Object session = new Object();
  /**
   * generation counts start commands on this instance, runGeneration is its place in the
   * process-wide runs count, and promotedAt stays -1 until the first startForeground.
   */
  private long generation, runGeneration, promotedAt = -1;
  private ForegroundServiceRunLimitScheduler.Ticket ticket;

  String instanceId() {
    return instance;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    runGeneration = ++runs;
    running = this;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    generation++;
    // A missing payload becomes an empty Bundle, so title and body are null and no public options
    // are found; START_NOT_STICKY keeps the system from restarting the service with a null intent
    // here.
    Bundle payload = intent.getBundleExtra("notification");
    if (payload == null) payload = new Bundle();
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Sync", NotificationManager.IMPORTANCE_LOW));
    Notification notification =
        new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(payload.getString("title"))
            .setContentText(payload.getString("body"))
            .build();
    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    // Only the first promotion is kept, so a replacement ticket from a later start still measures
    // from the original promotion.
    if (promotedAt < 0) promotedAt = SystemClock.elapsedRealtime();
    limit(intent, payload.getBundle("android"));
    return START_NOT_STICKY;
  }

  /** Arms the run limit that the start asks for: a diagnostic run, the public option, or none. */
  private void limit(Intent intent, Bundle options) {
    try {
      ForegroundServiceRunLimitScheduler.Request request;
      // Diagnostic extras win over the public option; a missing duration arrives as 0 and a
      // missing run as null, for Request to judge.
      if (intent.hasExtra("run") || intent.hasExtra("duration")) {
        request =
            new ForegroundServiceRunLimitScheduler.Request(
                this, intent.getStringExtra("run"), intent.getLongExtra("duration", 0));
      } else if (options != null && options.containsKey("foregroundServiceBestEffortStopAfterMs")) {
        int type = 0;
        int[] types = options.getIntArray("foregroundServiceTypes");
        if (types != null) for (int t : types) type |= t;
        request =
            ForegroundServiceRunLimitScheduler.publicRequest(
                this, options.getLong("foregroundServiceBestEffortStopAfterMs"), type);
      } else {
        return;
      }
      // Cancelling before re-arming leaves at most one live ticket per instance.
      if (ticket != null) ForegroundServiceRunLimitScheduler.cancel(ticket);
      ticket =
          new ForegroundServiceRunLimitScheduler.Ticket(
              this, session, generation, runGeneration, request, promotedAt);
      ForegroundServiceRunLimitScheduler.arm(ticket);
    } catch (IllegalArgumentException | IllegalStateException | ArithmeticException | JSONException e) {
      ForegroundServiceRunLimitScheduler.marker("REQUEST_REJECTED", null, e.toString());
    }
  }

  /** Stops the running service when the alarm is its current ticket's; ignores any other. */
  static void receiveAlarm(Intent intent) {
    ForegroundService service = running;
    // running may be null or a newer instance than the one that armed the alarm, so the ticket is
    // checked against both the Intent and the ledger.
    ForegroundServiceRunLimitScheduler.Ticket t = service == null ? null : service.ticket;
    if (t == null
        || !ForegroundServiceRunLimitScheduler.matches(t, intent)
        || !ForegroundServiceRunLimitScheduler.ledgerMatches(t)) {
      ForegroundServiceRunLimitScheduler.marker("ALARM_IGNORED", t, "not the current ticket");
      return;
    }
    ForegroundServiceRunLimitScheduler.marker("ALARM_STOP", t, "run limit reached");
    service.stopForeground(STOP_FOREGROUND_REMOVE);
    service.stopSelf();
  }

  @Override
  public void onDestroy() {
    if (ticket != null) ForegroundServiceRunLimitScheduler.cancel(ticket);
    // The guard keeps a newer instance reachable when an older one is destroyed later.
    if (running == this) running = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
