/*
 * Receiver that only logs the action of each intent it gets and does nothing else with it.
 */
package com.briravex.telephonydatabackup.unreal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class MmsReceiver extends BroadcastReceiver {
	@Override
	public void onReceive (Context context, Intent intent) {
		LogUtilities.show(this, String.format("Received event '%s'", intent.getAction()));
	}
}
