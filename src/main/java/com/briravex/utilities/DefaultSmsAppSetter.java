/*
 * Asks the user, through the system change-default-SMS dialog, to make the host activity's own app
 * the default SMS app, and remembers the former default so it can be handed back later. Both setMe
 * and restorePrevious go through setCurrent, which opens the dialog under a fixed request code
 * only when the wanted app is not already the default. The activity must pass its onActivityResult
 * calls here to learn whether a result came from a setMe request.
 */
package com.briravex.utilities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;

public class DefaultSmsAppSetter {
	private static final int SET_CURRENT_SMS_APP = 3421;
	
	private final Activity iActivity;
	private int iTag;
	private String iPreviousApp = null;
	private boolean iSetMeStarted;
	
	public DefaultSmsAppSetter(Activity activity) {
		iActivity = activity;
	}
	
    private Activity getActivity() {
    	return (iActivity);
    }

	/**
	 * Returns true when no dialog is needed (below KitKat, or the app is already default) and
	 * false once the dialog is started, with the outcome arriving later in onActivityResult.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean setCurrent(String app) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        String current = getCurrent(getActivity());
	        if (StringUtilities.equals(app, current) == false) {
	    		// Records only a former default other than this app, so restorePrevious never
	    		// hands the role back to this app itself.
	    		if (getActivity().getPackageName().equals(current) == false) iPreviousApp = current;
		        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
		        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, app);
		        getActivity().startActivityForResult(intent, SET_CURRENT_SMS_APP);
		        return (false);
	        }
	    }
	    return (true);
	}
	
    public boolean setMe() {
    	iSetMeStarted = true;
        return (setCurrent(getActivity().getPackageName()));
    }
    
    public boolean setMe(int tag) {
    	setTag(tag);
        return (setMe());
    }
    
    public void restorePrevious() {
    	if (iPreviousApp != null) {
    		// Clears the flag so the restore dialog's result is not reported as a setMe result.
    		iSetMeStarted = false;
    		setCurrent(iPreviousApp);
    	}
    }
    
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    	// resultCode is not checked, so true means a setMe dialog returned, not that the user
    	// accepted it.
    	if ((requestCode == SET_CURRENT_SMS_APP) && (iSetMeStarted)) return (true);
    	return (false);
    }

    public void setTag(int tag) {
    	iTag = tag;
    }
    
    public int getTag() {
    	return (iTag);
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getCurrent(Context context) {
        String packageName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) packageName = Telephony.Sms.getDefaultSmsPackage(context);
        return (packageName);
    }

    private static class StringUtilities {
    	public static boolean equals(String s1, String s2) {
    		return ((s1 == null) ? (s2 == null) : (s1.equals(s2)));
    	}
    }
}
