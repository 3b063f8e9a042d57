/*
 * Hosts the calls-log and messages list fragments behind a drawer with two entries, swaps the
 * shown fragment when an entry or a setting changes, and stores the last tab in preferences.
 * Drawer rows call onItemClick, and the buy, blocker, bulk and settings buttons call onClick; both
 * close the drawer first and then switch tab or open another screen. A receiver is enabled in
 * onResume, only when Main allows running, and disabled in onPause, so the buy button and ads
 * follow billing state. One fragment at a time may register a floating shortcut button, which is
 * hidden while its list scrolls and shown again when scrolling stops.
 */
package com.briravex.telephonydatabackup;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.briravex.telephonydatabackup.calls.CallLogCommon;
import com.briravex.telephonydatabackup.calls.CallsLogListFragment;
import com.briravex.telephonydatabackup.messages.ConversationsListFragment;
import com.briravex.telephonydatabackup.messages.MessageCommon;
import com.briravex.telephonydatabackup.messages.MessagesBackupService;
import com.briravex.telephonydatabackup.messages.MessagesListFragment;
import com.briravex.telephonydatabackup.messages.SendedMessagesDatabaseObserverService;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SideBarEventsCapturer;
import com.briravex.utilities.StatusBarUtilities;

public class MainActivity extends FragmentActionBarActivity implements SideBarEventsCapturer.OnSideBarStateChangedListener, View.OnClickListener, Animation.AnimationListener {
	/**
	 * Fragments implement this to take back and home presses; returning true stops the activity's
	 * own back handling.
	 */
	public interface OnBackPressed { boolean onBackPressed(); }
	
	/**
	 * One drawer entry, drawn as selected (selected icon, bold text, gray selector) when its id
	 * equals the activity's iSelectedId, with clicks sent to onItemClick.
	 */
	private class LeftPanelListItem extends EnhancedListItem implements View.OnClickListener {
		private final int iId, iIconNormal, iIconSelected, iName;
		/**
		 * Only sets the text color: black when true, gray when false.
		 */
		private boolean iEnabled = true;
		
		protected LeftPanelListItem(EnhancedArrayAdapter adapter, int id, int icon_normal, int icon_selected, int name) {
			super(adapter);
			iId = id;
			iIconNormal = icon_normal;
			iIconSelected = icon_selected;
			iName = name;
		}
		
		@SuppressWarnings("deprecation")
		private void setTextAppearance(TextView text_view, int style) {
			// Below API 23 only the overload taking a Context exists, so the version check picks
			// the right call.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) text_view.setTextAppearance(getBaseContext(), style);
			else text_view.setTextAppearance(style);
		}

		/**
		 * iSelectedId is read on each bind, so a new selection shows only after the adapter
		 * rebinds its rows (see onSideBarStateChanged).
		 */
		@Override
		public void initializeView(Context context, View view, int position) {
			((ImageView) view.findViewById(R.id.icon)).setImageResource((iSelectedId == iId) ? iIconSelected : iIconNormal);
			((TextView) view.findViewById(R.id.name)).setText(iName);
			setTextAppearance((TextView) view.findViewById(R.id.name), iSelectedId == iId ? R.style.boldText : R.style.normalText);
			((TextView) view.findViewById(R.id.name)).setTextColor(ColorUtilities.getColorFromResource(getBaseContext(), iEnabled ? R.color.black : R.color.gray));
			view.setBackgroundResource((iSelectedId == iId) ? R.drawable.grid_selector_gray : R.drawable.grid_selector);
			// The listener sits on the whole row, so clicks do not go through the ListView's item
			// click handling.
			view.setOnClickListener(this);
		}

		@Override public int getLayout() { return R.layout.drawer_listitem; }

		@Override
		public void onClick(View view) { onItemClick(iId); }
	}
	
	/**
	 * Reacts only to the two billing actions registered in enable(); either one refreshes the buy
	 * button and the ads.
	 */
	private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
		public MainActivityBroadcastReceiver(Context context) { super(context); }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtilities.show(this, String.format("Received event '%s'", action));
			if (InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED.equals(action) || 
					InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(action)) setBuyElementsAvailability();
		}
		
		private void setBuyElementsAvailability() {
			// The button shows only when a purchase is possible and the pro version is not yet
			// paid; otherwise it is GONE and takes no space.
			findViewById(R.id.buy_it).setVisibility(Main.getInstance().canBuyProVersion() && !Main.getInstance().hasPayedFor() ? View.VISIBLE : View.GONE);
			AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
		}

		/**
		 * Refreshing in this hook as well as on broadcasts lets the button match the current state
		 * without waiting for an event.
		 */
		@Override protected void onEnabled() { setBuyElementsAvailability(); }
		
		public void enable() { enable(new Object[] { InAppPurchaseObserver.ACTION_BILLING_AVAILABILITY_STATE_CHANGED, InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED }); }
	}
	
	/**
	 * Request code for PreferencesActivity; onActivityResult uses it to check whether the messages
	 * view preference changed.
	 */
	private static final int GLOBAL_SETTINGS_ACTIVITY = 101;
	private static final String LAST_ACTIVE_TAB_KEY = "last-active-tab";
	/**
	 * Ids of the two drawer entries; they are stored in iSelectedId and passed to onItemClick.
	 */
	private static final int SHOW_CALLS_LOG_ID = 1, SHOW_MESSAGES_ID = 2;
	
	private SideBarEventsCapturer iLeftPanelEventsCapturer;
	private EnhancedArrayAdapter iPanelListAdapter;
	private AdsUtilities.AdLoadedListener iAdLoadedListener;
	private MainActivityBroadcastReceiver iReceiver;
	private int iSelectedId;
	/**
	 * True while a child activity started through startActivityForResult is open; in that case
	 * onDestroy keeps the contacts cache.
	 */
	private boolean iChildActivityStarted = false;
	/**
	 * Fragment that owns the shortcut button; only its scroll events animate the button, and an
	 * iShortcutResourceId of 0 means no button.
	 */
	private Fragment iShortcutOwner = null;
	private int iShortcutResourceId = 0;
	private Animation iShowShortcutButtonAnimation, iHideShortcutButtonAnimation;
	/**
	 * Set once the hide animation starts, so repeated non-idle scroll states don't restart it.
	 */
	private boolean iShortcutButtonHidden;
	/**
	 * Messages view preference saved just before settings open, and compared with the current
	 * value when settings return.
	 */
	private String iMessagesPreferredView;
	private AdsUtilities.AdInterstitial iInterstitialAd = null;
	
	@Override
	protected void onCreate(Bundle saved_instance_state) {
		super.onCreate(saved_instance_state);
		setContentView(R.layout.main_activity);
		iReceiver = new MainActivityBroadcastReceiver(this);
		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The capturer is both the drawer listener and the action bar toggle, and it reports open
		// and close to onSideBarStateChanged.
		drawerLayout.addDrawerListener(iLeftPanelEventsCapturer = new SideBarEventsCapturer(this, drawerLayout, R.string.app_name, R.string.app_name, this));
		iPanelListAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.drawer_listitem });
		iPanelListAdapter.add(new LeftPanelListItem(iPanelListAdapter, SHOW_CALLS_LOG_ID, R.drawable.ic_phone, R.drawable.ic_phone_selected, R.string.phone_calls));
		iPanelListAdapter.add(new LeftPanelListItem(iPanelListAdapter, SHOW_MESSAGES_ID, R.drawable.ic_message, R.drawable.ic_message_selected, R.string.messages));
		
		// An empty first tab preference means "reopen the last active tab"
		String initialTab = ApplicationPreferences.getString("first-active-tab", ApplicationPreferences.FIRST_ACTIVE_TAB_DEFAULT);
		// Example: first-active-tab "" with last-active-tab "messages" opens messages, while ""
		// with no stored last tab falls back to "calls-log". Any other value opens the calls log.
		// This runs before the adapter is attached, so iSelectedId is already set when rows are
		// first drawn.
		if ("messages".equals(initialTab) || ("".equals(initialTab) && "messages".equals(ApplicationPreferences.getString(LAST_ACTIVE_TAB_KEY, "calls-log")))) onMessagesTabSelected();
		else onCallsLogTabSelected();
		((ListView) findViewById(R.id.panel_list)).setAdapter(iPanelListAdapter);
		
		// All four buttons share onClick, which picks the action by view id.
		findViewById(R.id.buy_it).setOnClickListener(this);
		findViewById(R.id.calls_blocker).setOnClickListener(this);
		findViewById(R.id.bulk_operations).setOnClickListener(this);
		findViewById(R.id.settings).setOnClickListener(this);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		iShowShortcutButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.show_add_event_button);
		iShowShortcutButtonAnimation.setAnimationListener(this);
		iHideShortcutButtonAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_add_event_button);
		iHideShortcutButtonAnimation.setAnimationListener(this);
		iAdLoadedListener = new AdsUtilities.AdLoadedListener(this);
		iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
	}
	
	@Override
	protected synchronized void onDestroy() {
		AdsUtilities.destroyAds(this);
		// Destruction while a child activity such as settings is open keeps ContactsDataCache;
		// otherwise it is cleared.
		if (! iChildActivityStarted) ContactsDataCache.clear();
		super.onDestroy();
	}

	@Override
	protected void onPostCreate(Bundle saved_instance_state) {
		super.onPostCreate(saved_instance_state);
		// Matches the toggle icon to the drawer's restored open or closed state.
		iLeftPanelEventsCapturer.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsUtilities.resumeAds(this);
		// initialize runs on every resume, which pairs its receiver enable with the disable in
		// onPause.
		initialize();
	}

	@Override
	protected void onPause() {
	    iReceiver.disable();
	    AdsUtilities.pauseAds(this);
		super.onPause();
	}

	private void initialize() {
		// Nothing starts when checkRunnable returns false; onRequestPermissionsResult calls
		// initialize again when Main reports the result as handled.
		if (Main.getInstance().checkRunnable(this)) {
			Main.onNotNotifiedAlarm(this, MessagesBackupService.ACTION_BACKUP_MESSAGES, System.currentTimeMillis());
			SendedMessagesDatabaseObserverService.setServiceState(this);
			iReceiver.enable();
		}
    }
	
	@Override
	public synchronized void onAnimationEnd(Animation animation) {
		if (iShortcutOwner != null) {
			if (iShortcutResourceId != 0) findViewById(iShortcutResourceId).setVisibility((iShowShortcutButtonAnimation == animation) ? View.VISIBLE : View.GONE);
		}
	}

	@Override public void onAnimationRepeat(Animation animation) {}
	@Override public void onAnimationStart(Animation animation) {}

	/**
	 * Fragments call this from their list scroll listener; any non-idle state (touch scroll or
	 * fling) hides the button once, and going back to idle shows it once.
	 */
	public synchronized void onScrollStateChanged(Fragment fragment, AbsListView view, int scrollState) {
		if (iShortcutOwner == fragment){
			if (iShortcutResourceId != 0) {
				if ((scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (! iShortcutButtonHidden)) {
					View button = findViewById(iShortcutResourceId);
					// clearAnimation stops an opposite animation that is still running, so the new
					// one starts from its beginning.
					button.clearAnimation();
					button.startAnimation(iHideShortcutButtonAnimation);
					iShortcutButtonHidden = true;
				}else if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) && (iShortcutButtonHidden)) {
					View button = findViewById(iShortcutResourceId);
					button.clearAnimation();
					button.startAnimation(iShowShortcutButtonAnimation);
					iShortcutButtonHidden = false;
				}
			}
		}
	}
	
	/**
	 * The last caller wins; a previous owner loses the button without its animation being cleared.
	 */
	public synchronized void registerShortcutButton(Fragment fragment, int resourceId) {
		iShortcutOwner = fragment;
		iShortcutResourceId = resourceId;
		iShortcutButtonHidden = false;
	}
	
	/**
	 * Only the current owner can unregister, so a fragment torn down after another one registered
	 * leaves the newer registration in place.
	 */
	public synchronized void unregisterShortcutButton(Fragment fragment) {
		if (iShortcutOwner == fragment) {
			iShortcutOwner = null;
			if (iShortcutResourceId != 0) {
				View button = findViewById(iShortcutResourceId);
				// The button view may already be gone, hence the null check.
				if (button != null) button.clearAnimation();
				iShortcutResourceId = 0;
			}
		}
	}
	
	/**
	 * Rebinds rows on open and close, so the selected style follows iSelectedId.
	 */
	@Override public void onSideBarStateChanged(boolean opened) { iPanelListAdapter.notifyDataSetChanged(); }

	/**
	 * Stored as the capturer's closed-drawer title instead of being set directly; null clears it.
	 */
	public void setNormalTitle(CharSequence title) { iLeftPanelEventsCapturer.setClosedTitle((title == null) ? null : title.toString()); }
	
	/**
	 * Unlike the CharSequence overload, this calls setTitle directly; an id of 0 gives a null
	 * title.
	 */
	public void setNormalTitle(int id) { setTitle((id == 0) ? null : getString(id)); }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu while the drawer is open; otherwise the current fragment fills it, and returning
		// false hides the menu when no fragment is shown.
		if (iLeftPanelEventsCapturer.isOpened()) return false;
		else {
			Fragment fragment = getCurrentFragment();
			if (fragment != null) {
				fragment.onCreateOptionsMenu(menu, getMenuInflater());
				return true;
			}else return false;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the capturer does not take go to default handling; when it takes the item, the
		// current fragment also gets it as a back press. The method returns false either way.
		if (iLeftPanelEventsCapturer.onOptionsItemSelected(item) == false) super.onOptionsItemSelected(item);
		else {
			Fragment fragment = getCurrentFragment();
			if (fragment instanceof OnBackPressed) ((OnBackPressed) fragment).onBackPressed();
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Back closes the drawer first, then offers the press to the fragment, and only then uses
		// the default.
		if (iLeftPanelEventsCapturer.isOpened()) iLeftPanelEventsCapturer.hide();
		else {
			Fragment fragment = getCurrentFragment();
			if ((fragment instanceof OnBackPressed) && (((OnBackPressed) fragment).onBackPressed())) return;
			else super.onBackPressed();
		}
	}
	
	private void onBuyProVersionSelected() { Main.getInstance().buyProVersion(this); }

	private void openGlobalSettingsSelected(final int initialFragment) {
		// Settings open only from the interstitial's dismissed callback.
		AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
			@Override
			public void onAdClosed() {
				// Snapshot taken here so onActivityResult can tell whether the user changed the
				// messages view.
				iMessagesPreferredView = ApplicationPreferences.getString("messages-list-preferred-view", ApplicationPreferences.MESSAGES_LIST_PREFERRED_VIEW_DEFAULT);
				startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class).putExtra("initial-fragment", initialFragment), GLOBAL_SETTINGS_ACTIVITY);
			}
		});
	}

	private void onCallsLogTabSelected() {
		String current = getCurrentFragmentName();
		// Choosing the tab already shown does nothing: no new fragment and no preference write.
		if (current == null || (! current.equals(CallsLogListFragment.class.getName()))) {
			ApplicationPreferences.putString(LAST_ACTIVE_TAB_KEY, "calls-log");
			iSelectedId = SHOW_CALLS_LOG_ID;
			removeAllFragments();
			setCurrentFragment(new CallsLogListFragment());
		}
	}
	
	private void onMessagesTabSelected() {
		String preferredUI = ApplicationPreferences.getString("messages-list-preferred-view", ApplicationPreferences.MESSAGES_LIST_PREFERRED_VIEW_DEFAULT);
		// The check uses the class for the preferred view, so a changed preference rebuilds the
		// messages tab even when it is already shown.
		String next = (("conversations-list".equals(preferredUI)) ? ConversationsListFragment.class : MessagesListFragment.class).getName();
		String current = getCurrentFragmentName();
		if (current == null || (! current.equals(next))) {
			// The preference and iSelectedId are updated before the swap, so the new fragment and
			// the drawer rows see the new tab.
			ApplicationPreferences.putString(LAST_ACTIVE_TAB_KEY, "messages");
			iSelectedId = SHOW_MESSAGES_ID;
			removeAllFragments();
			if ("conversations-list".equals(preferredUI)) setCurrentFragment(new ConversationsListFragment());
			else setCurrentFragment(new MessagesListFragment());
		}
	}
	
	/**
	 * The drawer closes first; an unknown id only closes it.
	 */
	public void onItemClick(int itemId) {
		iLeftPanelEventsCapturer.hide();
		if (itemId == SHOW_CALLS_LOG_ID) onCallsLogTabSelected();
		else if (itemId == SHOW_MESSAGES_ID) onMessagesTabSelected();
	}
	
	@Override
	public void onClick(View view) {
		iLeftPanelEventsCapturer.hide();
		if (view.getId() == R.id.buy_it) onBuyProVersionSelected();
		else if (view.getId() == R.id.calls_blocker) CallsBlocker.openCallsBlocker(this);
		else if (view.getId() == R.id.bulk_operations) openGlobalSettingsSelected(PreferencesActivity.BULK_OPERATIONS_FRAGMENT);
		else if (view.getId() == R.id.settings) openGlobalSettingsSelected(PreferencesActivity.GLOBAL_PREFERENCES_FRAGMENT);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (Main.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults)) initialize();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Set for every child started this way, including those that fragments start through
		// MainActivityFragment.startActivityForResult.
		iChildActivityStarted = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		iChildActivityStarted = false;
		// After any child returns, both databases are reported as changed, since the child may
		// have altered them.
		CallLogCommon.onCallsLogDatabaseChanged(this);
		MessageCommon.onMessagesDatabaseChanged(this);
		if (requestCode == GLOBAL_SETTINGS_ACTIVITY) {
			String current = getCurrentFragmentName();
			String preferredUI = ApplicationPreferences.getString("messages-list-preferred-view", ApplicationPreferences.MESSAGES_LIST_PREFERRED_VIEW_DEFAULT);
			// Example: the preference goes from "messages-list" to "conversations-list" while
			// messages are shown, so onMessagesTabSelected swaps the fragment. With the calls log
			// shown nothing changes, and the new view applies the next time messages are picked. A
			// null snapshot counts as a change.
			if (((iMessagesPreferredView == null) || (! iMessagesPreferredView.equals(preferredUI))) && ((current == null) || (! current.equals(CallsLogListFragment.class.getName())))) onMessagesTabSelected();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Lets the inner receiver pass the outer activity, where `this` would be the receiver.
	 */
	private MainActivity getActivity() { return this; }
}
