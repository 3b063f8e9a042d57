package com.briravex.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

public abstract class EnhancedBroadcastReceiver extends BroadcastReceiver {
	
	protected final Context iContext;
	private boolean iEnabled;
	
	public EnhancedBroadcastReceiver(final Context pContext) { iContext = pContext; iEnabled = false; }
	
	protected void onEnabled() {}
	
	protected void onDisabled() {}
	
	public boolean isEnabled() { return iEnabled; }
	
	/**
	 * Strings become single-action filters, IntentFilters are used as given, and other entries are
	 * ignored. Calls while enabled do nothing. With no filter nothing is registered, and the
	 * receiver stays disabled, so disable has nothing to unregister.
	 */
	public void enable(final Object[] pInput) {
		if (! iEnabled) {
			for (Object input : pInput) {
				if (input instanceof String) input = new IntentFilter((String) input);  
				if (input instanceof IntentFilter) { iContext.registerReceiver(this, (IntentFilter) input); iEnabled = true; }
			}
			if (iEnabled) onEnabled();
		}
	}
	
	public void disable() {
		if (iEnabled) {
			// One call unregisters every filter registered by enable.
			iContext.unregisterReceiver(this);
			iEnabled = false;
			onDisabled();
		}
	}
}
