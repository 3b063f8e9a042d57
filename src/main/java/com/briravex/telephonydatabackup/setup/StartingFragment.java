/*
 * Inflates the first setup page and forwards its two buttons to SetupActivity.onSetupStarted: skip
 * passes false, which marks both backups done without copying anything, and import passes true,
 * which moves on to the call-log question; other clicked ids are ignored.
 */
package com.briravex.telephonydatabackup.setup;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briravex.telephonydatabackup.R;

public class StartingFragment extends Fragment implements View.OnClickListener {
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_starting_fragment, container, false);
        view.findViewById(R.id.skip).setOnClickListener(this);
        view.findViewById(R.id.import_data).setOnClickListener(this);
        return view;
    }
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.skip:
				((SetupActivity) getActivity()).onSetupStarted(false);
				break;
			case R.id.import_data:
				((SetupActivity) getActivity()).onSetupStarted(true);
				break;
		}
	}
}
