/*
 * Inflates setup_copying_data_fragment without attaching it, because the fragment manager adds the
 * view to the container itself; the page keeps no state.
 */
package com.briravex.telephonydatabackup.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briravex.telephonydatabackup.R;

/**
 * Setup page shown while the calls log and the messages are copied. The activity replaces it with
 * the finishing page once both backups have ended.
 */
public class CopyingDataFragment extends Fragment {
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return inflater.inflate(R.layout.setup_copying_data_fragment, container, false); }
}
