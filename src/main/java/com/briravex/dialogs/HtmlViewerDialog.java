/*
 * Shows a web page inside a dialog. The constructor picks a theme by platform level. init inflates
 * the layout, loads the given URL into its WebView and sets it as the dialog content. The back key
 * steps back through the page history before it closes the dialog.
 */
package com.briravex.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.briravex.telephonydatabackup.R;

public class HtmlViewerDialog extends AlertDialog {
	private WebView iWebView;
	
	private HtmlViewerDialog(Context context) {
		// Below Lollipop the Holo light dialog theme is used over a transparent window background;
		// from Lollipop on, the app's own dialog theme applies.
		super(context, (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Holo_Light_Dialog : R.style.AppThemeDialog);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	public HtmlViewerDialog(Context context, String url) {
		this(context);
        init(url);
	}
	
    public void init(String url) {
    	View contentView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.html_viewer, null, false);
        iWebView = (WebView) contentView.findViewById(R.id.web_view);
        // init is public and can run again, which builds a new content view and replaces the
        // WebView that onBackPressed uses.
        iWebView.loadUrl(url);
        setView(contentView);
    } 
   
    @Override
    public void onBackPressed() {
        if (iWebView.canGoBack()) iWebView.goBack();
        else super.onBackPressed();
    }
}
