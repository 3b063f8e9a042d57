/*
 * Inflates the final setup page, which has no controls; SetupActivity shows it briefly before
 * opening the main screen.
 */
package com.briravex.telephonydatabackup.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briravex.telephonydatabackup.R;

public class FinishingFragment extends Fragment {
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return inflater.inflate(R.layout.setup_finishing_fragment, container, false); }
}
