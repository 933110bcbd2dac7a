/*
 * Sets a best-effort elapsed-realtime alarm at the deadline of a dataSync foreground service run,
 * and records each ticket in a private preferences ledger. arm writes a Ticket as ARMING,
 * schedules an immutable broadcast to the receiver, then rewrites the ticket as ARMED; cancel
 * undoes all three steps. matches and ledgerMatches check an incoming alarm against its ticket. A
 * 32-slot index in the ledger points at ticket keys, and collectOrphans walks eight slots per call
 * to delete well-formed records that no live ticket in this process owns. GC_LOCK guards the
 * in-memory state these paths share.
 */
package app.miraren.core;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class ForegroundServiceRunLimitScheduler {
  static final String PREFS = "miraren-fgs-run-limit";
  static final String ACTION = "app.miraren.core.FGS_RUN_LIMIT_EXPIRE";
  /**
   * GC_BATCH slots are visited per collection, so four collections cover all GC_SLOTS.
   */
  static final int SCHEMA = 1, GC_SLOTS = 32, GC_BATCH = 8;
  /**
   * Random for each class load, so keys carrying another value were written by some other process
   * and cannot be live here.
   */
  static final String PROCESS = UUID.randomUUID().toString();
  private static final String UUID_PATTERN = "[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";
  private static final Object GC_LOCK = new Object();
  /**
   * In-memory flags so that arm and the collector never work on the same slot at once.
   */
  private static final boolean[] RESERVED = new boolean[GC_SLOTS];
  /**
   * Record keys of this process's tickets from the start of arm until cancel; their slots and
   * records are never reused or deleted.
   */
  private static final Set<String> LIVE_KEYS = new HashSet<>();
  /**
   * Steps through 0, 8, 16 and 24.
   */
  private static int gcCursor;
  /**
   * Makes a second concurrent collection return at once.
   */
  private static boolean gcRunning;

  static final class Request {
    final String run;
    final long duration;
    final boolean publicOption;

    Request(Context c, String r, long duration) {
      // Run ids are 1 to 80 letters, digits, underscores or hyphens; durations are 1 to 600000 ms.
      if (r == null || !r.matches("[a-zA-Z0-9_-]{1,80}") || duration < 1 || duration > 600000)
        throw new IllegalArgumentException(
            "Explicit diagnostic run and duration (1..600000ms) required");
      if (!available(c)) throw new IllegalStateException("Smoke debug receiver unavailable");
      run = r;
      this.duration = duration;
      publicOption = false;
      // Each accepted diagnostic request also collects one batch of orphans.
      collectOrphans(c);
    }

    private Request(long d) {
      run = UUID.randomUUID().toString();
      duration = d;
      publicOption = true;
    }
  }

  /**
   * The type must be exactly dataSync. The app need not be debuggable, but the service must run in
   * the app's default process.
   */
  static Request publicRequest(Context c, long d, int type) {
    if (type != ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC || !available(c, false))
      throw new IllegalArgumentException(
          "notification.android.foregroundServiceBestEffortStopAfterMs"
              + " requires single dataSync and an internal receiver in the app FGS process"
              + " (API 35+)");
    return new Request(d);
  }

  static boolean available(Context c) {
    return available(c, true);
  }

  /**
   * Requires API 35 or later and, for debugOnly, FLAG_DEBUGGABLE; a lookup failure counts as
   * unavailable.
   */
  private static boolean available(Context c, boolean debugOnly) {
    if (c == null
        || Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
        || (debugOnly && (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0))
      return false;
    try {
      ActivityInfo r =
          c.getPackageManager()
              .getReceiverInfo(
                  new ComponentName(c, ForegroundServiceRunLimitReceiver.class), 0);
      ServiceInfo s =
          c.getPackageManager()
              .getServiceInfo(new ComponentName(c, ForegroundService.class), 0);
      // The receiver must be enabled, unexported, in this package and in the service's process,
      // and the service's types must include dataSync.
      return (s.getForegroundServiceType() & ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC) != 0
          && r.enabled
          && !r.exported
          && c.getPackageName().equals(r.packageName)
          && Objects.equals(r.processName, s.processName)
          && (debugOnly
              || c.getApplicationInfo().processName.equals(s.processName));
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Returns -1 when the setting is absent; Ticket refuses that value.
   */
  static int boot(Context c) {
    return Settings.Global.getInt(c.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
  }

  private static SharedPreferences ledger(Context c) {
    // Ledger keyspace:
    // gc/slot/{0..31}: ticket key currently claimed for that slot
    // ticket/PROCESS/TOKEN or ticket/PROCESS/TOKEN/state
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * commit is synchronous and writes slot, record and state together. A refused commit becomes an
   * exception that arm logs.
   */
  private static void write(Ticket t, String state, int slot) {
    SharedPreferences.Editor e = ledger(t.owner).edit();
    if ("ARMING".equals(state)) e.putString("gc/slot/" + slot, t.recordKey);
    if (!e.putString(t.recordKey, t.wire).putString(t.stateKey, state).commit())
      throw new IllegalStateException("Ledger commit refused");
  }

  static boolean arm(Ticket t) {
    // Names the phase in progress, so the catch reports storage or scheduling as the failure.
    String marker = "STORAGE_FAILED";
    int slot = -1;
    try {
      // Marking the key live first stops the collector and reserveEmptySlot from treating this
      // ticket's slot or records as orphaned.
      synchronized (GC_LOCK) { LIVE_KEYS.add(t.recordKey); }
      slot = reserveEmptySlot(t.owner);
      write(t, "ARMING", slot);
      // valid is checked again after each step because cancel may run meanwhile; the finally then
      // removes whatever was already done.
      if (!t.valid) return false;
      marker = "SCHEDULE_FAILED";
      // Request code 0 is shared, but the data URI carries the token, so filterEquals keeps each
      // ticket's PendingIntent distinct.
      t.pendingIntent =
          PendingIntent.getBroadcast(
              t.owner,
              0,
              t.intent,
              PendingIntent.FLAG_IMMUTABLE);
      // The deadline is an elapsedRealtime value, matching this clock; an allow-while-idle alarm
      // may arrive late.
      t.owner
          .getSystemService(AlarmManager.class)
          .setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, t.deadline, t.pendingIntent);
      if (!t.valid) return false;
      marker = "STORAGE_FAILED";
      write(t, "ARMED", slot);
      if (!t.valid) return false;
      // Every earlier exit leaves scheduled false, so the finally cancels.
      t.scheduled = true;
      marker("ALARM_ARMED", t, "requestedDurationIsVoluntary=true");
      return true;
    } catch (RuntimeException e) {
      marker(marker, t, e.toString());
      return false;
    } finally {
      // After arm, the stored slot entry and LIVE_KEYS protect the slot, not the reservation.
      if (slot >= 0) releaseSlot(slot);
      if (!t.scheduled) cancel(t);
    }
  }

  /**
   * Needs a valid, scheduled ticket, the same boot count, an intent that is filterEquals to the
   * ticket's, and the same schema, token and full record; an error counts as no match.
   */
  static boolean matches(Ticket t, Intent i) {
    try {
      return t.valid
          && t.scheduled
          && boot(t.owner) == t.boot
          && i != null
          && t.intent.filterEquals(i)
          && i.getIntExtra("schema", -1) == SCHEMA
          && t.token.equals(i.getStringExtra("token"))
          && t.wire.equals(i.getStringExtra("record"));
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * True only if the ledger still holds this exact record in the ARMED state.
   */
  static boolean ledgerMatches(Ticket t) {
    try {
      SharedPreferences s = ledger(t.owner);
      return t.wire.equals(s.getString(t.recordKey, null))
          && "ARMED".equals(s.getString(t.stateKey, null));
    } catch (RuntimeException e) {
      marker("STORAGE_FAILED", t, e.toString());
      return false;
    }
  }

  static void cancel(Ticket t) {
    // Clearing valid first makes an arm running on another thread stop at its next check.
    t.valid = false;
    synchronized (GC_LOCK) { LIVE_KEYS.remove(t.recordKey); }
    // The alarm and the PendingIntent are cancelled separately, so a failure in one still lets the
    // other run, and the ledger cleanup after them.
    if (t.pendingIntent != null) {
      try {
        t.owner.getSystemService(AlarmManager.class).cancel(t.pendingIntent);
      } catch (RuntimeException e) {
        marker("CANCEL_FAILED", t, e.toString());
      }
      try {
        t.pendingIntent.cancel();
      } catch (RuntimeException e) {
        marker("CANCEL_FAILED", t, e.toString());
      }
    }
    try {
      SharedPreferences s = ledger(t.owner);
      // Removes entries only if they still hold this ticket's record. The slot entry stays until
      // reserveEmptySlot reuses it.
      if (t.wire.equals(s.getString(t.recordKey, null))
          && !s.edit()
              .remove(t.recordKey)
              .remove(t.stateKey)
              .commit()) marker("STORAGE_FAILED", t, "cancellation commit refused");
    } catch (RuntimeException e) {
      marker("STORAGE_FAILED", t, e.toString());
    }
  }

  private static boolean reserveSlot(int slot) {
    synchronized (GC_LOCK) {
      if (RESERVED[slot]) return false;
      RESERVED[slot] = true;
      return true;
    }
  }

  private static void releaseSlot(int slot) {
    synchronized (GC_LOCK) { RESERVED[slot] = false; }
  }

  private static boolean liveKey(String key) {
    synchronized (GC_LOCK) { return LIVE_KEYS.contains(key); }
  }

  /**
   * Only Integer or Long values pass, so fractions and numeric strings fail; zero passes.
   */
  private static boolean nonnegativeInteger(Object value) {
    return (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() >= 0;
  }

  /**
   * Accepts ticket/PROCESS/TOKEN, where both parts are lowercase UUIDs.
   */
  private static boolean ticketKey(String key) {
    return key != null
        && key.matches("ticket/" + UUID_PATTERN + "/" + UUID_PATTERN);
  }

  /**
   * Takes the first free slot: one that is empty, or one whose ticket key is not live and has no
   * stored record or state. A slot holding a non-ticket value stays occupied.
   */
  private static int reserveEmptySlot(Context c) {
    SharedPreferences s = ledger(c);
    for (int slot = 0; slot < GC_SLOTS; slot++) {
      if (!reserveSlot(slot)) continue;
      boolean keep = true;
      try {
        String key = s.getString("gc/slot/" + slot, null);
        // Example: slot 3 holds ticket/A/B, which is not live and has neither record nor state, so
        // keep is false and slot 3 is returned still reserved.
        keep = key != null
            && (!ticketKey(key) || liveKey(key) || s.contains(key) || s.contains(key + "/state"));
        if (!keep) return slot;
      } finally {
        // A claimed slot stays reserved for the caller; any other outcome frees it.
        if (keep) releaseSlot(slot);
      }
    }
    // Existing entries are never overwritten when no slot is free.
    marker("GC_CAPACITY", null, "32 slots occupied/ambiguous; diagnostic protection not armed");
    throw new IllegalStateException("Diagnostic ledger index full; preserving existing records");
  }

  /**
   * A record counts as an orphan only when every check passes: a ticket key, a value of at most
   * 2048 characters, an ARMING or ARMED state, and Ticket's exact JSON shape. Any parse or type
   * error keeps the record.
   */
  private static boolean orphanRecord(String key, String value, String state) {
    if (!ticketKey(key) || value == null || value.length() > 2048
        || !("ARMING".equals(state) || "ARMED".equals(state))) return false;
    try {
      JSONObject o = new JSONObject(value);
      String process = o.getString("process");
      String token = o.getString("token");
      // Example: promotion 400 and deadline 1000 give a 600 ms window, within the 18,000,000 ms
      // limit; equal values fail. A record from another process skips the liveness check.
      return Integer.valueOf(SCHEMA).equals(o.get("schema"))
          && o.get("boot") instanceof Integer
          && o.getInt("boot") >= 0
          && key.equals("ticket/" + process + "/" + token)
          && o.getString("instance").matches(UUID_PATTERN)
          && o.getString("epoch").matches(UUID_PATTERN)
          && o.getString("run").matches("[a-zA-Z0-9_-]{1,80}")
          && nonnegativeInteger(o.get("generation"))
          && nonnegativeInteger(o.get("runGeneration"))
          && nonnegativeInteger(o.get("firstSuccessfulPromotionElapsed"))
          && nonnegativeInteger(o.get("deadlineElapsed"))
          && o.getLong("deadlineElapsed") > o.getLong("firstSuccessfulPromotionElapsed")
          && o.getLong("deadlineElapsed") - o.getLong("firstSuccessfulPromotionElapsed") <= 18_000_000L
          && Integer.valueOf(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC).equals(o.get("type"))
          && (!PROCESS.equals(process) || !liveKey(key));
    } catch (JSONException | RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Runs only on API 35+ inside the service's process. Skipped and completed runs log GC_RESULT
   * counts.
   */
  static void collectOrphans(Context c) {
    int examined = 0, removed = 0, retained = 0, failures = 0, first;
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
          || !Application.getProcessName().equals(
              c.getPackageManager().getServiceInfo(new ComponentName(c, ForegroundService.class), 0).processName)) {
        marker("GC_RESULT", null, "examined=0 skipped=service_process_mismatch");
        return;
      }
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
      marker("GC_RESULT", null, "examined=0 skipped=service_process_unknown");
      return;
    }
    synchronized (GC_LOCK) {
      if (gcRunning) return;
      gcRunning = true;
      first = gcCursor;
      // With gcCursor at 24, this call visits slots 24 to 31 and the next call starts at 0.
      gcCursor = (gcCursor + GC_BATCH) % GC_SLOTS;
    }
    try {
      SharedPreferences s = ledger(c);
      for (int visit = 0; visit < GC_BATCH; visit++) {
        int slot = (first + visit) % GC_SLOTS;
        examined++;
        // A slot that arm is holding is retained unread.
        if (!reserveSlot(slot)) {
          retained++;
          continue;
        }
        try {
          String key = s.getString("gc/slot/" + slot, null);
          if (key == null) continue;
          if (!ticketKey(key) || liveKey(key)) {
            retained++;
            continue;
          }
          String value = s.getString(key, null), state = s.getString(key + "/state", null);
          // Nothing is stored to remove, and reserveEmptySlot can already reuse this slot.
          if (value == null && state == null) continue;
          // liveKey is checked again because arm may have marked the key live since the first
          // check.
          if (!orphanRecord(key, value, state) || liveKey(key)) {
            retained++;
            continue;
          }
          // The slot entry is kept; reserveEmptySlot reuses it later.
          if (s.edit().remove(key).remove(key + "/state").commit()) removed++;
          else failures++;
        } catch (RuntimeException e) {
          failures++;
        } finally {
          releaseSlot(slot);
        }
      }
    } catch (RuntimeException e) {
      failures++;
    } finally {
      // Cleared even after a failure, so later calls can still collect.
      synchronized (GC_LOCK) { gcRunning = false; }
      marker(
          "GC_RESULT",
          null,
          "examined="
              + examined
              + " removed="
              + removed
              + " retained="
              + retained
              + " failures="
              + failures
              + " unindexed=unknown");
    }
  }

  static void marker(String event, Ticket t, String detail) {
    Log.i(
        "ForegroundServiceRunLimit",
        event
            + " elapsed="
            + SystemClock.elapsedRealtime()
            + (t == null ? "" : " record=" + t.wire)
            + " detail="
            + detail);
  }

  /**
   * valid, scheduled and pendingIntent change during arm and cancel; every other field is fixed.
   */
  static final class Ticket {
    final ForegroundService owner;
    final Object epoch;
    final long generation, runGeneration, duration, deadline;
    final boolean publicOption;
    final int boot;
    /**
     * One token ties together the ledger key, the data URI and the intent extra.
     */
    final String token = UUID.randomUUID().toString();
    final String recordKey = "ticket/" + PROCESS + "/" + token;
    final String stateKey = recordKey + "/state";
    final String wire;
    final Intent intent;
    boolean valid = true, scheduled;
    PendingIntent pendingIntent;

    Ticket(
        ForegroundService service,
        Object session,
        long serviceGeneration,
        long serviceRunGeneration,
        Request request,
        long promotedAt)
        throws JSONException {
      owner = service;
      epoch = session;
      generation = serviceGeneration;
      runGeneration = serviceRunGeneration;
      duration = request.duration;
      publicOption = request.publicOption;
      // Throws ArithmeticException on overflow, which the service logs as a rejected request.
      deadline = Math.addExact(promotedAt, duration);
      // matches compares this value to reject alarms from a different boot.
      boot = ForegroundServiceRunLimitScheduler.boot(service);
      if (boot < 0) throw new IllegalStateException("Boot identity unavailable");
      // The ledger and the intent both carry this record, whose fields orphanRecord checks. Its
      // epoch is a fresh UUID, not the session object.
      wire =
          new JSONObject()
              .put("schema", SCHEMA)
              .put("boot", boot)
              .put("process", PROCESS)
              .put("instance", service.instanceId())
              .put("run", request.run)
              .put("epoch", UUID.randomUUID().toString())
              .put("generation", serviceGeneration)
              .put("runGeneration", serviceRunGeneration)
              .put("token", token)
              .put("firstSuccessfulPromotionElapsed", promotedAt)
              .put("deadlineElapsed", deadline)
              .put("type", ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
              .toString();
      // The explicit component means the broadcast reaches only ForegroundServiceRunLimitReceiver.
      intent =
          new Intent(service, ForegroundServiceRunLimitReceiver.class)
              .setAction(ACTION)
              .setData(Uri.parse("notifykit-fgs-run-limit://expiry/" + PROCESS + "/" + token))
              .putExtra("schema", SCHEMA)
              .putExtra("token", token)
              .putExtra("record", wire);
    }
  }
}
