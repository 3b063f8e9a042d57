/*
 * Drives the main screen under Robolectric through its visible flows: the calls list layout,
 * drawer navigation between tabs, the buttons that open other pages, the calls blocker offer, and
 * the cookies consent gate. setUp records consent and grants the phone permissions before any
 * activity is built, and the helpers start an activity, wait out the drawer's slide and answer the
 * consent page, so each test only states what it checks.
 */
package com.briravex.telephonydatabackup;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.CallLog;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.briravex.telephonydatabackup.calls.CallsLogListFragment;
import com.briravex.telephonydatabackup.messages.ConversationsListFragment;
import com.briravex.telephonydatabackup.messages.MessagesBackupService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Before
	public void setUp() {
		HostProviders.register();
		// Without this flag the main screen sends the user to the cookies policy first;
		// answerCookiesPolicy removes it to reach that path.
		ApplicationPreferences.putBoolean("cookies-consent-obtained", true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_SMS,
			Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
	}

	private static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Device.idle();
		return activity;
	}

	/**
	 * The host draws the frames of the drawer's slide.
	 */
	private static boolean drawerOpened(MainActivity activity) {
		// Two rounds of 400 ms of main-looper time, each followed by a draw of the whole window,
		// let the slide finish in either direction; a 1x1 bitmap is enough because only the
		// drawing's side effects matter.
		for (int i = 0; i < 2; i++) {
			ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
			activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		}
		return ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
	}

	private static void clickDrawerRow(MainActivity activity, int position) {
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(drawerOpened(activity));
		ListView list = activity.findViewById(R.id.panel_list);
		// A fresh row view from the adapter is clicked, so the test relies on the adapter putting
		// a click listener on each row; the drawer must then be closed.
		list.getAdapter().getView(position, null, list).performClick();
		assertFalse(drawerOpened(activity));
	}

	/**
	 * Unpaid, the banner is shown but holds no ad: the calls list takes the room below the action
	 * bar, laid out and drawn as the host does, and shows its rows.
	 */
	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void theCallsListTakesTheScreenAboveAnEmptyBanner() throws Exception {
		long now = System.currentTimeMillis();
		// Three incoming calls one minute apart: 600000000 now, 600000001 a minute ago, 600000002
		// two minutes ago.
		for (int i = 0; i < 3; i++) Device.storeCall("60000000" + i, CallLog.Calls.INCOMING_TYPE, now - i * 60000L, 27);
		MainActivity activity = start();
		ListView list = activity.findViewById(R.id.list);
		View screen = activity.getWindow().getDecorView();
		// The whole window is drawn at its real size on every try, and the wait ends once the list
		// holds at least one row view.
		Device.runUntil(() -> {
			screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
			return list.getChildCount() > 0;
		});
		// The ad view stays visible with zero height, and the list must cover more than half of
		// the 640dp screen.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ads).getVisibility());
		assertEquals(0, activity.findViewById(R.id.ads).getHeight());
		assertTrue(list.getHeight() > screen.getHeight() / 2);
		// (?s) lets .* cross line breaks, so the three numbers only need to appear in this order,
		// newest first; the message shows the list's text on failure.
		assertTrue(Device.texts(list), Device.texts(list).matches("(?s).*600000000.*600000001.*600000002.*"));
	}

	@Test
	public void drawerSwitchesTabsAndAnEmptyFirstTabReopensTheLastOne() {
		MainActivity activity = start();
		assertEquals(CallsLogListFragment.class.getName(), activity.getCurrentFragmentName());
		clickDrawerRow(activity, 1);
		assertEquals(ConversationsListFragment.class.getName(), activity.getCurrentFragmentName());
		// With first-active-tab unset, a newly started activity reopens the tab chosen last, here
		// the conversations.
		assertEquals(ConversationsListFragment.class.getName(), start().getCurrentFragmentName());
		ApplicationPreferences.putString("first-active-tab", "calls-log");
		// Once the preference names the calls log, new activities open there whatever tab was used
		// last.
		assertEquals(CallsLogListFragment.class.getName(), start().getCurrentFragmentName());
		clickDrawerRow(activity, 0);
		assertEquals(CallsLogListFragment.class.getName(), activity.getCurrentFragmentName());
	}

	@Test
	public void bulkOperationsAndSettingsOpenTheirPage() {
		MainActivity activity = start();
		activity.findViewById(R.id.bulk_operations).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
		assertTrue(preferences.getCurrentFragment() instanceof BulkOperationsFragment);
		activity.findViewById(R.id.settings).performClick();
		preferences = Robolectric.buildActivity(PreferencesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(preferences.getCurrentFragment() instanceof MainPreferencesFragment);
	}

	@Test
	public void callsBlockerIsOfferedThenOpened() {
		MainActivity activity = start();
		activity.findViewById(R.id.calls_blocker).performClick();
		// The first click offers the blocker app in a dialog; accepting it opens the store link,
		// since no launcher for that package is registered yet.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertEquals(CallsBlocker.CALLS_BLOCKER_PLAY_STORE_LINK, shadowOf(activity).getNextStartedActivity().getDataString());

		ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName launcher = new ComponentName(CallsBlocker.CALLS_BLOCKER_PACKAGE_NAME, CallsBlocker.CALLS_BLOCKER_PACKAGE_NAME + ".Main");
		// A launcher activity with a MAIN/LAUNCHER filter makes the package look installed, so the
		// second click starts that component.
		manager.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		manager.addIntentFilterForActivity(launcher, filter);
		activity.findViewById(R.id.calls_blocker).performClick();
		assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
	}

	/**
	 * Shows the cookies policy over a main screen resumed without consent and presses one of its
	 * buttons; the main screen then resumes.
	 */
	private static MainActivity answerCookiesPolicy(int button) {
		ApplicationPreferences.removeKey("cookies-consent-obtained");
		org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		// The policy is reached only through the started intent, whose URL extra must point at the
		// bundled asset.
		assertEquals("file:///android_asset/cookies_policy.html", intent.getStringExtra(HtmlActivity.EXTRA_URL));
		HtmlActivity html = Robolectric.buildActivity(HtmlActivity.class, intent).setup().get();
		html.findViewById(button).performClick();
		assertTrue(html.isFinishing());
		// Pausing and resuming plays the return from the policy page, which is when the main
		// screen acts on the stored answer.
		controller.pause().resume();
		return controller.get();
	}

	@Test
	public void acceptingTheCookiesPolicyStoresTheConsentAndGoesOn() {
		MainActivity activity = answerCookiesPolicy(R.id.accept_button);
		assertTrue(ApplicationPreferences.getBoolean("cookies-consent-obtained", false));
		assertFalse(activity.isFinishing());
		assertEquals(MessagesBackupService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void exitingTheCookiesPolicyEndsTheApp() {
		assertTrue(answerCookiesPolicy(R.id.cancel_button).isFinishing());
		// With true as the default this fails if the key holds true, so declining must leave it
		// absent or false.
		assertFalse(ApplicationPreferences.getBoolean("cookies-consent-obtained", true));
	}
}
