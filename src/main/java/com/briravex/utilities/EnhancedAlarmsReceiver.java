/*
 * Multiplexes named alarms onto AlarmManager: callers queue an action with a payload through
 * scheduleAtTime or schedule, each queued entry gets its own broadcast PendingIntent aimed back at
 * this receiver, and when any such broadcast arrives every entry whose elapsed-realtime deadline
 * has passed is removed and handed to the observers registered for its action. Observers and the
 * alarm queue are static lists, each guarded by its own monitor. Delivery takes the queue lock and
 * then the observer lock, so observer callbacks run with both held. An alarm that reaches no
 * observer is reported to Main.onNotNotifiedAlarm instead.
 */
package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.briravex.telephonydatabackup.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnhancedAlarmsReceiver extends BroadcastReceiver {
	
	/**
	 * Callback given the alarm's action and the payload passed at scheduling time; it runs on the
	 * thread that handles the broadcast, or on the scheduling thread when the deadline has already
	 * passed.
	 */
	public interface EnhancedAlarmObserver {
		public void onAlarm(final String pAction, final Object pObject);
	}

	/**
	 * Holds one observer instance with the actions it listens to; add skips nulls and actions
	 * already present.
	 */
	private static class EnhancedAlarmObserverData {
		private final EnhancedAlarmObserver observer;
		private final List<String> actions;
		
		EnhancedAlarmObserverData(final EnhancedAlarmObserver pObserver, final String[] pActions) {
			observer = pObserver;
			actions = new ArrayList<String>();
			Collections.addAll(actions, pActions);
		}
		
		public boolean observes(final String pAction) { return actions.contains(pAction); }
		
		public void notify(final String pAction, final Object pData) { observer.onAlarm(pAction, pData); }
		
		public boolean add(final String[] pActions) {
			if (pActions != null) {
				synchronized (actions) {
					for (String action : pActions)
						if ((action != null) && (!actions.contains(action))) actions.add(action);
				}
			}
			return true;
		}

		/**
		 * Returns true once the last action is gone, which tells removeObserver to drop the whole
		 * entry.
		 */
		public boolean delete(final String pAction) {
			synchronized (actions) {
				actions.remove(pAction);
				return actions.isEmpty();
			}
		}
	}
	
	/**
	 * A queued alarm: gid separates this alarm's PendingIntent from others with the same action,
	 * and when is a deadline on the SystemClock.elapsedRealtime clock.
	 */
	private static class AlarmData {
		public final int gid;
		public final String action;
		public final Object object;
		public long when;
		
		AlarmData(final int pGId, final String pAction, final Object pObject, final long pWhen) {
			gid = pGId;
			action = pAction;
			object = pObject;
			when = pWhen;
		}
		
		private PendingIntent getPendingIntent(final Context pContext) {
        	final Intent alarmIntent = new Intent(pContext, EnhancedAlarmsReceiver.class);
	        alarmIntent.setAction(ACTION_ALARM_SCHEDULED);
	        alarmIntent.putExtra(EXTRA_ACTION, action);
	        alarmIntent.putExtra(EXTRA_INTERNAL_IDENTIFIER, gid);
			// The request code gid makes each alarm a distinct PendingIntent, since intents that
			// differ only in extras would otherwise match; cancel rebuilds the same intent and
			// code to find it again.
			return PendingIntent.getBroadcast(pContext, gid, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

        public void schedule(final Context pContext) {
            // ELAPSED_REALTIME_WAKEUP counts from boot, so wall-clock changes do not move the
            // deadline; exact delivery is requested only while iSetExactAlarms is on, with the
            // idle-permitted variant from Android M.
            if (iSetExactAlarms && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                ((AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE)).setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(pContext));
            } else if (iSetExactAlarms && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)) {
                ((AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE)).setExact(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(pContext));
            } else {
                ((AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE)).set(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, when, getPendingIntent(pContext));
            }
            // The log turns the deadline back into seconds remaining and a wall time; a when 5000
            // ms past elapsedRealtime prints 5 seconds and a time five seconds from now.
            LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Added %s alarm identified by %s " +
            		"to be scheduled in %d seconds, at %s (now is %s)",
                    (iSetExactAlarms ? "exact" : "inexact"), action, (when - SystemClock.elapsedRealtime()) / 1000, 
                    DateTimeUtilities.getTimeString(System.currentTimeMillis() + when - SystemClock.elapsedRealtime()),
                    DateTimeUtilities.getNowString()));
        }
        
        public void cancel(final Context pContext) {
            ((AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE)).cancel(getPendingIntent(pContext));
            LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Cancelled alarm identified by %s", action));
        }
	};
	
	/**
	 * Intent action of every broadcast this class schedules; the alarm's own name travels in
	 * EXTRA_ACTION.
	 */
	private static final String ACTION_ALARM_SCHEDULED = EnhancedAlarmsReceiver.class.getName() + ".ALARM_SCHEDULED";
	private static final String EXTRA_ACTION = "action";
	private static final String EXTRA_INTERNAL_IDENTIFIER = "gid";
	
	private static boolean iUseWakeLock;
    private static boolean iSetExactAlarms;
	/**
	 * Registered observers, at most one entry per observer instance; guarded by synchronizing on
	 * the list itself.
	 */
	private static final List<EnhancedAlarmObserverData> iObservers;
	/**
	 * Pending alarms, kept only in static memory, so a broadcast arriving in a fresh process finds
	 * this list empty.
	 */
	private static final List<AlarmData> iAlarmsData;
	/**
	 * Last gid handed out; incremented under the iAlarmsData lock.
	 */
	private static int iLastGID;
	
	static {
		 iUseWakeLock = false;
		 iSetExactAlarms = true;
		 iObservers = new ArrayList<EnhancedAlarmObserverData>();
		 iAlarmsData = new ArrayList<AlarmData>();
		 iLastGID = 0;
	 }
	
    /**
     * Notifies every observer registered for pAction and returns whether any matched; pContext is
     * not used here.
     */
    private static boolean onReceive(final Context pContext, final String pAction, final Object pData) {
		synchronized (iObservers) {
			LogUtilities.show(EnhancedAlarmsReceiver.class, String.format("Received event %s at %s", pAction, DateTimeUtilities.getNowString()));
			// Iterate from end to begin so observers may unregister themselves while being notified
			boolean notified = false;
			for (int i = iObservers.size() - 1; i >= 0; i--) {
				EnhancedAlarmObserverData observerData = iObservers.get(i);
				if (observerData.observes(pAction)) {
					observerData.notify(pAction, pData);
					notified = true;
				}
			}
			return notified;
		}
    }
    
    private static boolean onReceive(final Context pContext, final AlarmData pAlarmData) {
    	return onReceive(pContext, pAlarmData.action, pAlarmData.object);
    }

	@Override
    public void onReceive(final Context pContext, final Intent pIntent) {
		// The queue lock is held for the whole delivery, so scheduling or cancelling from another
		// thread waits until callbacks finish, while the same thread may re-enter it.
		synchronized (iAlarmsData) {
			PowerManager.WakeLock wakeLock = null;
			if (iUseWakeLock) wakeLock = WakeLockUtilities.acquire(pContext, PowerManager.PARTIAL_WAKE_LOCK, EnhancedAlarmsReceiver.class.getName());
			try {
				LogUtilities.show(this, String.format("Received event '%s'", pIntent.getAction()));
				// Every queued alarm whose time has come is fired, not only the received one
				boolean notified = false;
				long when = SystemClock.elapsedRealtime();
				// Walks backwards so remove(i) does not skip the next entry. A callback may cancel
				// other alarms, so the next index is kept below the list's new size.
				for (int i = iAlarmsData.size() - 1; i >= 0; i = Math.min(i, iAlarmsData.size()) - 1) {
					// The entry leaves the queue before its observers run, so a callback that
					// schedules the same action again adds a fresh entry instead of meeting the
					// fired one.
					if (iAlarmsData.get(i).when <= when) notified |= onReceive(pContext, iAlarmsData.remove(i));
				}
				// Reached when no due entry had an observer, including when the queue is empty;
				// the action extra of the received intent is passed on, not those of the fired
				// entries.
				if (! notified) Main.onNotNotifiedAlarm(pContext, pIntent.getStringExtra(EXTRA_ACTION), System.currentTimeMillis());
			} catch (Exception e) {
				// Exceptions from observer callbacks are logged here rather than leaving the
				// receiver.
				LogUtilities.show(EnhancedAlarmsReceiver.class, e);
			} finally {
				if (wakeLock != null) WakeLockUtilities.release(wakeLock);
			}
		}
    }
    
    public static void addObserver(final EnhancedAlarmObserver pObserver, final String[] pActions) {
    	// Null or empty input is ignored; an observer already present gets the new actions merged
    	// into its existing entry.
    	if ((pObserver != null) && (pActions != null) && (pActions.length > 0)) {
			synchronized (iObservers) {
		    	// Avoid actions register duplication
		    	for (int i = iObservers.size() - 1; i >= 0; i--) {
		    		EnhancedAlarmObserverData observerData = iObservers.get(i);
		    		if (observerData.observer == pObserver) {
		    			observerData.add(pActions);					
				        return;
				    }
			    }
			    iObservers.add(new EnhancedAlarmObserverData(pObserver, pActions));
			}
    	}
    }
    
    public static void addObserver(final EnhancedAlarmObserver pObserver, final String pAction) {
    	addObserver(pObserver, new String[] { pAction });
    }

    /**
     * Drops one action from the observer; the entry itself goes only once it has no actions left.
     * An unknown observer or action changes nothing.
     */
    public static void removeObserver(final EnhancedAlarmObserver pObserver, final String pAction) {
		synchronized (iObservers) {
			for (int i = iObservers.size() - 1; i >= 0; i--) {
				EnhancedAlarmObserverData observerData = iObservers.get(i);
				if ((observerData.observer == pObserver) && (observerData.delete(pAction))) {
					iObservers.remove(i);
		            return;
				}
			}
		}
    }

    /**
     * Removes the observer's entry with all its actions at once.
     */
    public static void removeObserver(final EnhancedAlarmObserver pObserver) {
		synchronized (iObservers) {
			for (int i = iObservers.size() - 1; i >= 0; i--) {
				EnhancedAlarmObserverData observerData = iObservers.get(i);
				if (observerData.observer == pObserver) {
					iObservers.remove(i);
		            return;
				}
			}
		}
    }
    
    public static void scheduleAtTime(final Context pContext, final String pAction, final Object pData, final long pWhen) {
    	if (pAction != null) {
	    	// pWhen is wall-clock milliseconds; it becomes an interval that is re-based on
	    	// elapsedRealtime. A negative interval notifies observers at once on the calling
	    	// thread, without queuing and without the not-notified fallback, while an interval of
	    	// exactly 0 is still queued. A null action is ignored.
	    	long interval = pWhen - System.currentTimeMillis();
	    	if (interval < 0L) onReceive(pContext, pAction, pData);
	    	else {
	    		synchronized (iAlarmsData) {
	        	    // Example: pWhen 3000 ms ahead with elapsedRealtime at 100000 gives when
	        	    // 103000, with a gid one above the previous.
	        	    AlarmData data = new AlarmData(++iLastGID, pAction, pData, SystemClock.elapsedRealtime() + interval);
	                iAlarmsData.add(data);
	                data.schedule(pContext);
	    		}
	    	}
    	}
    }
    
    public static void schedule(final Context pContext, final String pAction, final Object pData, final long pMilliseconds) {
    	// pMilliseconds is relative to now; a negative value fires immediately through
    	// scheduleAtTime.
    	scheduleAtTime(pContext, pAction, pData, System.currentTimeMillis() + pMilliseconds);
    }

    /**
     * Removes every queued alarm with this action and cancels each one's PendingIntent; queued
     * actions are never null, so a null pAction matches nothing.
     */
    public static void cancel(final Context pContext, final String pAction) {
		synchronized (iAlarmsData) {
			for (int i = iAlarmsData.size() - 1; i >= 0; i--) {
				AlarmData data = iAlarmsData.get(i);
				if (data.action.equals(pAction)) {
					iAlarmsData.remove(i);
					data.cancel(pContext);
				}
			}
		}
    }

    public static void cancel(final Context pContext, final String[] pActions) {
    	if (pActions != null) for (String action : pActions) cancel(pContext, action);
    }
    
    /**
     * Looks only at this process's queue, not at what AlarmManager holds.
     */
    public static boolean hasPendingAlarms(final Context pContext, final String pAction) {
		synchronized (iAlarmsData) {
			for (int i = iAlarmsData.size() - 1; i >= 0; i--) if (iAlarmsData.get(i).action.equals(pAction)) return true;
			return false;
		}
    }
    
    /**
     * When on, each delivery holds a partial wake lock until every due observer has run.
     */
    public static void setUseWakeLocks(final boolean pUseWakeLock) {
        iUseWakeLock = pUseWakeLock;
    }

    /**
     * Applies to alarms scheduled afterwards; alarms already handed to AlarmManager keep their
     * mode.
     */
    public static void setExactAlarms(final boolean pSetExactAlarms) {
        iSetExactAlarms = pSetExactAlarms;
    }
}
