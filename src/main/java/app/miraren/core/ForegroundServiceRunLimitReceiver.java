/*
 * Forwards broadcasts with the run-limit expiry action to the foreground service, and ignores null
 * intents and any other action.
 */
package app.miraren.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ForegroundServiceRunLimitReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null && ForegroundServiceRunLimitScheduler.ACTION.equals(intent.getAction())) {
      ForegroundService.receiveAlarm(intent);
    }
  }
}
