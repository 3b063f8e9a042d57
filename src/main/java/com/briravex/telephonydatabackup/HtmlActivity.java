/*
 * Shows a web page in a WebView, with optional accept and cancel buttons that record the user's
 * answer. The static show overloads put the URL, a preference name, the button texts and a
 * terminate flag in the intent; the buttons appear only when a preference name is present. Either
 * button, and Back or Up once the page history is used up, stores true for accept or false
 * otherwise under that name. Cancel may also terminate the app, then the screen closes. On resume
 * the activity closes if Main reports the app terminated.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.StatusBarUtilities;

public class HtmlActivity extends AppCompatActivity implements View.OnClickListener {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_PREFERENCE_NAME = "preference";
	public static final String EXTRA_ACCEPT_TEXT = "accept-text";
	public static final String EXTRA_CANCEL_TEXT = "cancel-text";
	/**
	 * Read with a default of false when absent.
	 */
	public static final String EXTRA_TERMINATE_IF_CANCELLED = "terminate-if-cancelled";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_activity);
		((WebView) findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// true: the page is loaded here already, so the WebView doesn't load it again
				view.loadUrl(url);
				return true;
			}
		});
		((WebView) findViewById(R.id.web_view)).loadUrl(getIntent().getStringExtra(EXTRA_URL));
		
		((TextView) findViewById(R.id.accept_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.accept_button)).setText(getIntent().getStringExtra(EXTRA_ACCEPT_TEXT));
		((TextView) findViewById(R.id.cancel_button)).setOnClickListener(this);
		((TextView) findViewById(R.id.cancel_button)).setText(getIntent().getStringExtra(EXTRA_CANCEL_TEXT));
		// The one-argument show passes no preference name, giving a plain viewer without buttons.
		findViewById(R.id.buttons).setVisibility(getIntent().hasExtra(EXTRA_PREFERENCE_NAME) ? View.VISIBLE : View.GONE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
		
		// The result is OK either way; the answer itself goes to the preferences.
		setResult(RESULT_OK);
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}
	
    @Override
    protected void onDestroy() {
    	AdsUtilities.destroyAds(this);
    	super.onDestroy();
    }
	
	@Override
    protected void onResume() {
    	super.onResume();
    	// Another screen may have called terminate meanwhile; this closes the page when it returns
    	// to the front.
    	if (Main.getInstance().terminated()) finish();
    	else AdsUtilities.resumeAds(this);
    }
    
    @Override
    protected void onPause() {
    	AdsUtilities.pauseAds(this);
    	super.onPause();
    }
    
    @Override
	public void onBackPressed() {
		// Back walks the page history first and counts as cancel only when nothing is left.
		if (((WebView) findViewById(R.id.web_view)).canGoBack())
			((WebView) findViewById(R.id.web_view)).goBack();
		else onClick(findViewById(R.id.cancel_button));
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	int id = item.getItemId();
    	if (id == android.R.id.home) {
    		if (((WebView) findViewById(R.id.web_view)).canGoBack())
    			((WebView) findViewById(R.id.web_view)).goBack();
    		else onClick(findViewById(R.id.cancel_button));
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// True only for the accept button; cancel, Back and Up all store false.
		ApplicationPreferences.putBoolean(getIntent().getStringExtra(EXTRA_PREFERENCE_NAME), v.getId() == R.id.accept_button);
		// The app is terminated only for cancel, and only when the flag was set.
		if (getIntent().getBooleanExtra(EXTRA_TERMINATE_IF_CANCELLED, false) && (v.getId() == R.id.cancel_button)) Main.getInstance().terminate();
		finish();
	}
	
	public static void show(Context context, String url, String preference_name, String accept_text, String cancel_text, boolean terminate_if_cancelled) {
		Intent i = new Intent(context, HtmlActivity.class);
		i.putExtra(HtmlActivity.EXTRA_URL, url);
		i.putExtra(HtmlActivity.EXTRA_PREFERENCE_NAME, preference_name);
		i.putExtra(HtmlActivity.EXTRA_ACCEPT_TEXT, accept_text);
		i.putExtra(HtmlActivity.EXTRA_CANCEL_TEXT, cancel_text);
		i.putExtra(HtmlActivity.EXTRA_TERMINATE_IF_CANCELLED, terminate_if_cancelled);
		// A non-activity context can start an activity only in a new task.
		if (! (context instanceof Activity)) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	public static void show(Context context, String url, String preference_name, int accept_text, int cancel_text, boolean terminate_if_cancelled) {
		// Resolves the button text resource ids into strings.
		show(context, url, preference_name, context.getString(accept_text), context.getString(cancel_text), terminate_if_cancelled);
	}
	
	public static void show(Context context, String url, String preference_name, int accept_text, int cancel_text) {
		// Cancelling here never terminates the app.
		show(context, url, preference_name, accept_text, cancel_text, false);
	}
	
	public static void show(Context context, String url) {
		Intent i = new Intent(context, HtmlActivity.class);
		// No preference name, so the page opens without buttons.
		i.putExtra(HtmlActivity.EXTRA_URL, url);
		if (! (context instanceof Activity)) i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	public static void show(Context context, String url, String preference_name, String accept_text, String cancel_text) {
	}
}
