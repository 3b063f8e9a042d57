/*
 * Opens the settings page in PreferencesActivity and checks what a click and a dialog answer do to
 * each preference: the summary shown, the value kept in ApplicationPreferences, the preferences
 * another choice enables, the service started and the document loaded. The helpers click a
 * preference by key and let the app settle, reach the latest dialog, pick a row in a list dialog
 * and read a summary, so each test reads as a sequence of user actions.
 */
package com.briravex.telephonydatabackup;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.briravex.telephonydatabackup.messages.SendedMessagesDatabaseObserverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainPreferencesFragmentTest {
	private PreferencesActivity iActivity;
	private MainPreferencesFragment iFragment;

	@Before
	public void setUp() {
		HostProviders.register();
		// Built without extras, PreferencesActivity must show MainPreferencesFragment, which the
		// cast below relies on.
		iActivity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		Device.idle();
		iFragment = (MainPreferencesFragment) iActivity.getCurrentFragment();
	}

	private Preference click(String key) {
		Preference preference = iFragment.findPreference(key);
		preference.performClick();
		Device.idle();
		return preference;
	}

	/**
	 * Always the most recently shown alert dialog, so each helper works on whatever the last click
	 * opened.
	 */
	private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	/**
	 * Picks the row of a list selection dialog and accepts it.
	 */
	private static void select(int position) {
		ListView list = dialog().findViewById(R.id.list);
		// A row view is built from the adapter and clicked directly; Device.accept then accepts
		// the dialog.
		list.getAdapter().getView(position, null, list).performClick();
		Device.accept(false);
	}

	/**
	 * String.valueOf turns a null summary into "null", so a missing summary fails the comparison
	 * instead of throwing.
	 */
	private String summary(String key) { return String.valueOf(iFragment.findPreference(key).getSummary()); }

	@Test
	public void oldCallsRemovalStoresTheIntervalOrOff() {
		// Before any change the summary is the off text formatted with 365.
		assertEquals(iActivity.getString(R.string.automatically_remove_old_calls_from_callslog_off, 365), summary("automatically-remove-old-calls-from-callslog"));
		click("automatically-remove-old-calls-from-callslog");
		((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(false);
		((NumberPicker) dialog().findViewById(R.id.value)).setValue(90);
		Device.accept(false);
		assertEquals(90, ApplicationPreferences.getInteger("automatically-remove-old-calls-from-callslog", 0));
		assertEquals(iActivity.getString(R.string.automatically_remove_old_calls_from_callslog_on, 90), summary("automatically-remove-old-calls-from-callslog"));
		click("automatically-remove-old-calls-from-callslog");
		((CheckBox) dialog().findViewById(R.id.checkbox)).setChecked(true);
		Device.accept(false);
		// With the box checked, the same 90 is stored as -90: the sign tells on from off and the
		// magnitude keeps the interval.
		assertEquals(-90, ApplicationPreferences.getInteger("automatically-remove-old-calls-from-callslog", 0));
	}

	@Test
	public void listChoicesAreStoredAndSummarized() {
		click("first-active-tab");
		// Rows count from 0, so 1 is the second choice, stored as "messages".
		select(1);
		assertEquals("messages", ApplicationPreferences.getString("first-active-tab", null));
		assertEquals(iActivity.getString(R.string.messages_tab), summary("first-active-tab"));

		// group-similar-messages stays disabled until the messages-list view is chosen.
		assertFalse(iFragment.findPreference("group-similar-messages").isEnabled());
		click("messages-list-preferred-view");
		select(1);
		assertEquals("messages-list", ApplicationPreferences.getString("messages-list-preferred-view", null));
		assertEquals(iActivity.getString(R.string.messages_list_preferred_view_messages_list), summary("messages-list-preferred-view"));
		assertTrue(iFragment.findPreference("group-similar-messages").isEnabled());
		click("group-similar-messages");
		assertFalse(ApplicationPreferences.getBoolean("group-similar-messages", ApplicationPreferences.GROUP_SIMILAR_MESSAGES_DEFAULT));
		click("group-similar-calls");
		assertFalse(ApplicationPreferences.getBoolean("group-similar-calls", ApplicationPreferences.GROUP_SIMILAR_CALLS_DEFAULT));

		// The number lists stay disabled while all calls are added; choosing the white list (row
		// 1) or the black list (row 2) enables them.
		assertFalse(iFragment.findPreference("phone-numbers").isEnabled());
		click("what-calls-add-to-the-list");
		select(1);
		assertEquals("white-list", ApplicationPreferences.getString("what-calls-add-to-the-list", null));
		assertEquals(iActivity.getString(R.string.what_calls_add_to_the_list_add_listed_numbers), summary("what-calls-add-to-the-list"));
		assertTrue(iFragment.findPreference("phone-numbers").isEnabled());
		click("what-messages-add-to-the-list");
		select(2);
		assertEquals("black-list", ApplicationPreferences.getString("what-messages-add-to-the-list", null));
		assertEquals(iActivity.getString(R.string.what_messages_add_to_the_list_add_all_except_listed_numbers), summary("what-messages-add-to-the-list"));
		assertTrue(iFragment.findPreference("message-numbers").isEnabled());
	}

	@Test
	public void sentMessagesBackupOnTheFlyStartsItsServiceOnceConfirmed() {
		CheckBoxPreference preference = (CheckBoxPreference) click("backup-sent-messages-on-the-fly");
		assertFalse(preference.isChecked());
		// The click only opens a confirmation, so the box stays unchecked until it is accepted;
		// only then is the value stored and the observer service started.
		Device.accept(false);
		assertTrue(preference.isChecked());
		assertTrue(ApplicationPreferences.getBoolean("backup-sent-messages-on-the-fly", false));
		assertEquals(SendedMessagesDatabaseObserverService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	private String page(String key) {
		click(key);
		// Each info page opens in a dialog holding a WebView, whose last loaded URL tells which
		// document was shown.
		return shadowOf((WebView) dialog().findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	@Test
	public void infoPagesOpenTheirDocument() {
		assertEquals("file:///android_asset/changelog.html", page("changelog"));
		assertEquals("file:///android_asset/licenses/licenses.html", page("free-software-licenses"));
		assertTrue(page("user-data-policy").startsWith("https://"));
		Locale locale = Locale.getDefault();
		// The default locale is switched to Spanish to get the translated changelog and restored
		// in finally, so later tests keep the original locale.
		try {
			Locale.setDefault(new Locale("es", "ES"));
			assertEquals("file:///android_asset/changelog-es.html", page("changelog"));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
