/*
 * Shows the confirmation dialogs for deleting messages or conversations and exporting them, then
 * passes the user's choices to a caller-supplied OnMessagesOperationConfirmed. It also opens the
 * SMS app and records when the messages database changed. Each *Selected method shows a first
 * dialog. When a choice touches the system database, control goes through
 * onSystemMessagesDatabaseUpdateSelected, which adds a warning unless the user has turned it off,
 * and then calls the listener method that matches an operation code. onMessagesDatabaseChanged
 * stores a timestamp in static state and broadcasts an action for receivers.
 */
package com.briravex.telephonydatabackup.messages;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.telephonydatabackup.ApplicationPreferences;
import com.briravex.telephonydatabackup.Main;
import com.briravex.telephonydatabackup.MainActivity;
import com.briravex.telephonydatabackup.R;
import com.briravex.utilities.DefaultSmsAppSetter;
import com.briravex.utilities.LogUtilities;

public class MessageCommon {
	/**
	 * Once this preference is set to true, the system-database warning is skipped for every later
	 * operation.
	 */
	private static final String HIDE_SYSTEM_MESSAGES_DATABASE_MODIFICATION_CONFIRMATION_DIALOG_KEY = "hide-system-messages-database-modification-confirmation-dialog";
	
	/**
	 * Receivers should register for this constant instead of a literal, because its value is
	 * derived from the class name.
	 */
	public static final String ACTION_MESSAGES_DATABASE_CHANGED = MessageCommon.class.getName() + ".CALLS_LOG_DATABASE_CHANGED";
	
	/**
	 * This value is static, so it lasts only for the process; 0 means no change has been recorded
	 * since the class loaded.
	 */
	private static long iLastMessagesDatabaseChangedTime = 0;
	
	/**
	 * Each code selects one listener method in the dispatch chains below, so the six values must
	 * stay distinct.
	 */
	private static final int MESSAGES_DELETE_OPERATION = 1;
	private static final int MESSAGE_CONVERSATIONS_DELETE_OPERATION = 2;
	private static final int MESSAGES_EXPORT_TO_DEVICE_OPERATION = 3;
	private static final int MESSAGE_CONVERSATIONS_EXPORT_TO_DEVICE_OPERATION = 4;
	private static final int MESSAGES_EXPORT_TO_EXCEL_OPERATION = 5;
	private static final int MESSAGE_CONVERSATIONS_EXPORT_TO_EXCEL_OPERATION = 6;
	
	/**
	 * The boolean arguments tell the implementer which stores to remove the messages from: the
	 * app's own database, the system messages database, or both.
	 */
	public interface OnMessagesOperationConfirmed {
		void onMessagesDeleteConfirmed(boolean deleteFromMessagesDatabase);
		void onMessageConversationsDeleteConfirmed(boolean deleteFromMessagesDatabase);
		void onMessagesExportToDeviceConfirmed();
		void onMessageConversationsExportToDeviceConfirmed();
		void onMessagesExportToExcelConfirmed(boolean deleteFromAppDatabase, boolean deleteFromMessagesDatabase);
		void onMessageConversationsExportToExcelConfirmed(boolean deleteFromAppDatabase, boolean deleteFromMessagesDatabase);
	}
	
	/**
	 * Every path through here changes the system database, so delete callbacks always get true.
	 * Excel callbacks also clear the app copy only when its checkbox was ticked.
	 */
	private static void onSystemMessagesDatabaseUpdateSelected(Activity activity, final OnMessagesOperationConfirmed listener, final int operation) { onSystemMessagesDatabaseUpdateSelected(activity, listener, operation, true); }

	/**
	 * The listener is called only on the accept button or when the warning is hidden. Cancel
	 * produces no callback at all. An operation code outside the six known values calls nothing.
	 */
	private static void onSystemMessagesDatabaseUpdateSelected(Activity activity, final OnMessagesOperationConfirmed listener, final int operation, final boolean also_delete_from_app_database) {
		if (! ApplicationPreferences.getBoolean(HIDE_SYSTEM_MESSAGES_DATABASE_MODIFICATION_CONFIRMATION_DIALOG_KEY, false)) {
			// The warning text depends on whether the device is below KitKat.
			int message = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ?
							R.string.modify_system_messages_database_advertisement_pre_19 :
							R.string.modify_system_messages_database_advertisement_19_or_higher;
							
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getString(message), false);
			dialog.setTitle(R.string.warning);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The "don't show again" choice is saved only on accept, so cancelling with
					// that box ticked keeps the warning for next time.
					if (((ShowMessageDialog) dialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(HIDE_SYSTEM_MESSAGES_DATABASE_MODIFICATION_CONFIRMATION_DIALOG_KEY, true);
					if (operation == MESSAGES_DELETE_OPERATION) listener.onMessagesDeleteConfirmed(true);
					else if (operation == MESSAGE_CONVERSATIONS_DELETE_OPERATION) listener.onMessageConversationsDeleteConfirmed(true);
					else if (operation == MESSAGES_EXPORT_TO_DEVICE_OPERATION) listener.onMessagesExportToDeviceConfirmed();
					else if (operation == MESSAGE_CONVERSATIONS_EXPORT_TO_DEVICE_OPERATION) listener.onMessageConversationsExportToDeviceConfirmed();
					else if (operation == MESSAGES_EXPORT_TO_EXCEL_OPERATION) listener.onMessagesExportToExcelConfirmed(also_delete_from_app_database, true);
					else if (operation == MESSAGE_CONVERSATIONS_EXPORT_TO_EXCEL_OPERATION) listener.onMessageConversationsExportToExcelConfirmed(also_delete_from_app_database, true);
				}
			});
			// A null listener means the negative button only closes the dialog.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		} else {
			// This is the same dispatch as the accept button, used when the warning has been
			// turned off.
			if (operation == MESSAGES_DELETE_OPERATION) listener.onMessagesDeleteConfirmed(true);
			else if (operation == MESSAGE_CONVERSATIONS_DELETE_OPERATION) listener.onMessageConversationsDeleteConfirmed(true);
			else if (operation == MESSAGES_EXPORT_TO_DEVICE_OPERATION) listener.onMessagesExportToDeviceConfirmed();
			else if (operation == MESSAGE_CONVERSATIONS_EXPORT_TO_DEVICE_OPERATION) listener.onMessageConversationsExportToDeviceConfirmed();
			else if (operation == MESSAGES_EXPORT_TO_EXCEL_OPERATION) listener.onMessagesExportToExcelConfirmed(also_delete_from_app_database, true);
			else if (operation == MESSAGE_CONVERSATIONS_EXPORT_TO_EXCEL_OPERATION) listener.onMessageConversationsExportToExcelConfirmed(also_delete_from_app_database, true);
		}
	}
	
	/**
	 * count supplies both the plural quantity and the format argument of the text. With the
	 * checkbox clear, the listener gets false straight away and no warning is shown. With it
	 * ticked, the warning path is taken, and that path passes true.
	 */
	public static void onMessagesDeleteSelected(final Activity activity, final int count, final OnMessagesOperationConfirmed listener) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getResources().getQuantityString(R.plurals.delete_messages_confirmation, count, count), false);
		dialog.setTitle(R.string.delete);
		dialog.setCheckText(R.string.delete_also_from_messages_database);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (((ShowMessageDialog) dialog).isCheckChecked()) onSystemMessagesDatabaseUpdateSelected(activity, listener, MESSAGES_DELETE_OPERATION);
				else listener.onMessagesDeleteConfirmed(false);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	/**
	 * Mirrors onMessagesDeleteSelected, but uses the conversation text and the conversation
	 * callback.
	 */
	public static void onMessageConversationsDeleteSelected(final Activity activity, final int count, final OnMessagesOperationConfirmed listener) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getResources().getQuantityString(R.plurals.delete_conversations_confirmation, count, count), false);
		dialog.setTitle(R.string.delete);
		dialog.setCheckText(R.string.delete_also_from_messages_database);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (((ShowMessageDialog) dialog).isCheckChecked()) onSystemMessagesDatabaseUpdateSelected(activity, listener, MESSAGE_CONVERSATIONS_DELETE_OPERATION);
				else listener.onMessageConversationsDeleteConfirmed(false);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	/**
	 * This dialog has no checkbox, and accepting always goes through the system-database warning
	 * before the listener is called.
	 */
	public static void onMessagesExportToDeviceSelected(final Activity activity, final int count, final OnMessagesOperationConfirmed listener) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getResources().getQuantityString(R.plurals.export_messages_to_device_confirmation, count, count));
		dialog.setTitle(R.string.export_to_device);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSystemMessagesDatabaseUpdateSelected(activity, listener, MESSAGES_EXPORT_TO_DEVICE_OPERATION);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	/**
	 * Mirrors onMessagesExportToDeviceSelected for conversations.
	 */
	public static void onMessageConversationsExportToDeviceSelected(final Activity activity, final int count, final OnMessagesOperationConfirmed listener) {
		ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getResources().getQuantityString(R.plurals.export_conversations_to_device_confirmation, count, count));
		dialog.setTitle(R.string.export_to_device);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSystemMessagesDatabaseUpdateSelected(activity, listener, MESSAGE_CONVERSATIONS_EXPORT_TO_DEVICE_OPERATION);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		dialog.show();
	}
	
	/**
	 * Without pro features, only the premium dialog is shown and the listener is never called. For
	 * example, with only checkbox 0 ticked the callback gets (true, false) at once. With both
	 * ticked, the warning comes first and then the callback gets (true, true). With neither
	 * ticked, it gets (false, false).
	 */
	public static void onMessagesExportToExcelSelected(final Activity activity, final int count, final OnMessagesOperationConfirmed listener) {
		if (! Main.getInstance().canUseProFeatures()) Main.getInstance().showPremiumFeatureDialog(activity);
		else {
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getResources().getQuantityString(R.plurals.export_messages_to_excel_confirmation, count, count), false, false);
			dialog.setTitle(R.string.export_to_excel);
			dialog.setCheckText(0, R.string.delete_also_from_app_database);
			dialog.setCheckText(1, R.string.delete_also_from_messages_database);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShowMessageDialog dialog2 = (ShowMessageDialog) dialog;
					// Checkbox 1 means the system database. When it is set, the warning comes
					// first, and the app-database choice in checkbox 0 goes along.
					if (dialog2.isCheckChecked(1)) onSystemMessagesDatabaseUpdateSelected(activity, listener, MESSAGES_EXPORT_TO_EXCEL_OPERATION, dialog2.isCheckChecked(0));
					else listener.onMessagesExportToExcelConfirmed(dialog2.isCheckChecked(0), false);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}
	
	/**
	 * Mirrors onMessagesExportToExcelSelected, including the pro check and the checkbox order, for
	 * conversations.
	 */
	public static void onMessageConversationsExportToExcelSelected(final Activity activity, final int count, final OnMessagesOperationConfirmed listener) {
		if (! Main.getInstance().canUseProFeatures()) Main.getInstance().showPremiumFeatureDialog(activity);
		else {
			ShowMessageDialog dialog = new ShowMessageDialog(activity, activity.getResources().getQuantityString(R.plurals.export_conversations_to_excel_confirmation, count, count), false, false);
			dialog.setTitle(R.string.export_to_excel);
			dialog.setCheckText(0, R.string.delete_also_from_app_database);
			dialog.setCheckText(1, R.string.delete_also_from_messages_database);
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ShowMessageDialog dialog2 = (ShowMessageDialog) dialog;
					if (dialog2.isCheckChecked(1)) onSystemMessagesDatabaseUpdateSelected(activity, listener, MESSAGE_CONVERSATIONS_EXPORT_TO_EXCEL_OPERATION, dialog2.isCheckChecked(0));
					else listener.onMessageConversationsExportToExcelConfirmed(dialog2.isCheckChecked(0), false);
				}
			});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
			dialog.show();
		}
	}
	
	/**
	 * On KitKat and later, this starts the default SMS package's launch intent. It falls back to
	 * ACTION_VIEW on an "sms:" URI when there is no default package or that package has no launch
	 * intent. Failures such as no matching activity are logged and swallowed.
	 */
	public static void openMessagesApp(Activity activity) {
		try {
			Intent intent = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String defaultSms = DefaultSmsAppSetter.getCurrent(activity);
				if (defaultSms != null) intent = activity.getPackageManager().getLaunchIntentForPackage(defaultSms);
			}
			if (intent == null) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("sms:"));
			}
			activity.startActivity(intent);
		} catch (Exception e) {
			LogUtilities.show(MessageCommon.class, e);
		}
	}
	
	/**
	 * From KitKat on, this uses ACTION_SEND on an smsto: URI and pins it to the default SMS
	 * package when there is one. Older versions use ACTION_VIEW with the mms-sms MIME type and an
	 * "address" extra. Exceptions are logged and not rethrown.
	 */
	public static void sendMessage(MainActivity activity, String phone_number, long contact_id, String contact_name, Object contact_photo) {
		try {
			Intent intent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(activity);
				intent = new Intent(Intent.ACTION_SEND, Uri.parse("smsto:" + phone_number));
				if (defaultSmsPackage != null) intent.setPackage(defaultSmsPackage);
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("address", phone_number);
			}
			activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (Exception e) {
			LogUtilities.show(MessageCommon.class, e);
		}
	}
	
	/**
	 * Returns true as soon as startActivity returns without throwing, which only means a messaging
	 * screen was opened, not that anything was sent. FLAG_ACTIVITY_NEW_TASK lets this work from a
	 * Context that is not an Activity.
	 */
	public static boolean sendMessage(Context context, String address, String message) {
		try {
			Intent intent;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
				intent = new Intent(Intent.ACTION_SEND, Uri.parse("smsto:" + address));
				// Newer versions carry the text as EXTRA_TEXT; older ones carry it as the
				// "sms_body" extra.
				intent.putExtra(Intent.EXTRA_TEXT, message);
				if (defaultSmsPackage != null) intent.setPackage(defaultSmsPackage);
			} else {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("address", address);
				intent.putExtra("sms_body", message);
			}
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		} catch (Exception e) {
			LogUtilities.show(MessageCommon.class, e);
		}
		return false;
	}
	
	/**
	 * The timestamp is set before the broadcast is sent, so any receiver that calls
	 * getLastMessagesDatabaseChangedTime sees at least this value.
	 */
	public static void onMessagesDatabaseChanged(Context context) {
		iLastMessagesDatabaseChangedTime = System.currentTimeMillis();
		context.sendBroadcast(new Intent(ACTION_MESSAGES_DATABASE_CHANGED));
	}
	
	/**
	 * Returns the wall-clock milliseconds of the last onMessagesDatabaseChanged call in this
	 * process, or 0 if there has been none.
	 */
	public static long getLastMessagesDatabaseChangedTime() {
		return iLastMessagesDatabaseChangedTime;
	}
}
