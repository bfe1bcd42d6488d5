package com.evvivia.kooaba.paperboy.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the repeating properties sync alarm set by the application and
 * starts the {@link StoreSyncService}.
 */
public class StoreSyncAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, StoreSyncService.class));
	}
}
