/*
 * Tests the page that edits the phone number exceptions. setUp sets calls to the white list so the
 * phone-numbers entry is enabled, clicks it and keeps the fragment it opens. Numbers are added
 * through the shortcut menu, picked from the contacts, typed in a dialog or taken as the hidden
 * number, and each test compares the list on screen with the rows read back from the app's
 * database.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NumberExceptionsManagementFragmentTest {
	private PreferencesActivity iActivity;
	private NumberExceptionsManagementFragment iFragment;

	@Before
	public void setUp() {
		HostProviders.register();
		// Set before the activity is built; otherwise phone-numbers is disabled and the click
		// below does nothing.
		ApplicationPreferences.putString("what-calls-add-to-the-list", "white-list");
		iActivity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		((MainPreferencesFragment) iActivity.getCurrentFragment()).findPreference("phone-numbers").performClick();
		Device.idle();
		iFragment = (NumberExceptionsManagementFragment) iActivity.getCurrentFragment();
	}

	/**
	 * Opens the add menu from the shortcut button and picks the entry with the given title.
	 * Returns the titles the menu offered.
	 */
	private String add(int title) {
		iFragment.getView().findViewById(R.id.shortcut).performClick();
		Device.idle();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String titles = "";
		// Every offered title is collected, even after a match is clicked, so callers can check
		// what the menu held.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			titles += menu.getAdapter().getItem(i) + "\n";
			if (iActivity.getString(title).equals(menu.getAdapter().getItem(i).toString())) menu.performItemClick(null, i, 0);
		}
		Device.idle();
		return titles;
	}

	private String list() { return Device.texts(iFragment.getView().findViewById(R.id.list)); }

	/**
	 * The stored exceptions of the list: "value/type/affectations" lines.
	 */
	private static String stored() {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(RuntimeEnvironment.getApplication());
		ApplicationDatabaseDriver.ApplicationDatabaseDriverDatabase database = driver.open(false);
		StringBuilder rows = new StringBuilder();
		// 0x30f is passed unchanged to ExceptionNumbers.get; each row is printed from its columns
		// 1, 2 and 3, and the database is closed in finally.
		try (Cursor c = driver.ExceptionNumbers.get(database, 0x30f)) {
			while (c.moveToNext()) rows.append(String.format("%s/%d/%d\n", c.getString(1), c.getInt(2), c.getInt(3)));
		} finally {
			driver.close(database);
		}
		return rows.toString();
	}

	@Test
	public void aContactPickedFromTheContactsIsAdded() throws Exception {
		Device.addContact("Bob", "bob-id", "600111222", null);
		Device.addContact("ann", "ann-id", "600333444", null);
		// Three contacts give four rows: Carl, whose id is empty, is not listed, and each
		// remaining name follows a row with its first letter, ordered without regard to case.
		Device.addContact("Carl", "", "600555666", null);
		add(R.string.pick_a_contact);
		Intent request = shadowOf(iActivity).getNextStartedActivity();
		final ContactSelectionActivity picker = Robolectric.buildActivity(ContactSelectionActivity.class, request).setup().get();
		final ListView contacts = picker.findViewById(R.id.list);
		Device.runUntil(() -> contacts.getAdapter().getCount() == 4);
		String rows = "";
		for (int i = 0; i < 4; i++) rows += Device.texts(contacts.getAdapter().getView(i, null, contacts));
		assertEquals("a\nann\nB\nBob\n", rows);
		// Row 3 is Bob; the picker finishes, and its result is handed back to the settings
		// activity by hand.
		contacts.getAdapter().getView(3, null, contacts).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(iActivity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Device.runUntil(() -> list().contains("Bob"));
		assertTrue(list().contains("600111222"));
		// Bob is stored under his contact id with type 1 and 15 in the last column.
		assertEquals("bob-id/1/15\n", stored());
		iActivity.onBackPressed();
		Device.idle();
		MainPreferencesFragment settings = (MainPreferencesFragment) iActivity.getCurrentFragment();
		assertEquals(iActivity.getResources().getQuantityString(R.plurals.numbers_list_count, 1, 1), settings.findPreference("phone-numbers").getSummary());
	}

	@Test
	public void numbersAndTheHiddenNumberAreAddedAndRemovedWithALongPress() throws Exception {
		add(R.string.pick_a_number);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Accept stays disabled until a value is typed; type row 1 makes 600 match any number
		// starting with it.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) dialog.findViewById(R.id.value)).setText("600");
		((Spinner) dialog.findViewById(R.id.type)).setSelection(1);
		assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.runUntil(() -> list().contains("600"));
		assertTrue(list().contains(iActivity.getString(R.string.any_number_starting_by)));
		add(R.string.hidden_number);
		Device.runUntil(() -> list().contains(iActivity.getString(R.string.hidden_number)));
		// Once added, the hidden number is no longer offered in the add menu, which is then
		// dismissed.
		assertFalse(add(R.string.pick_a_number).contains(iActivity.getString(R.string.hidden_number)));
		ShadowDialog.getLatestDialog().dismiss();
		// The prefix is stored as 600 with type 3, and the hidden number with an empty value and
		// type 2.
		assertEquals("600/3/15\n/2/15\n", stored());

		ListView list = iFragment.getView().findViewById(R.id.list);
		// A long press on the first row, the 600 prefix, asks to confirm; accepting removes only
		// that row.
		list.getAdapter().getView(0, null, list).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals("/2/15\n", stored());
		assertFalse(list().contains("600"));
	}
}
