/*
 * Shows the setup page that asks whether to copy the current call log, and hands the switch's
 * state to SetupActivity when the next button is clicked or the page is flung from right to left.
 * Touches on the root view go through a GestureDetector whose listener, the inner class below,
 * sorts flings by direction and distance; a left-to-right fling does nothing here.
 */
package com.briravex.telephonydatabackup.setup;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.briravex.telephonydatabackup.R;

public class AskForCurrentCallsLogBackupFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	private GestureDetector iGesturesDetector; 
	
	private Switch iBackupPhoneCalls;
	
	public AskForCurrentCallsLogBackupFragment() {
		// One detector per fragment instance, feeding the inner listener that decides which swipe
		// handler runs.
		iGesturesDetector = new GestureDetector(getActivity(), new SwipeGestureDetector());
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_ask_for_current_calls_log_backup_fragment, container, false);
        view.findViewById(R.id.next_button).setOnClickListener(this);
        iBackupPhoneCalls = (Switch) view.findViewById(R.id.backup_phone_calls);
        Intent intent = getActivity().getIntent();
        // The switch keeps its layout default unless the activity already holds a choice, as when
        // the user returns here from the messages page; hasExtra makes the true fallback unused.
        if (intent.hasExtra(SetupActivity.EXTRA_BACKUP_PHONE_CALLS)) iBackupPhoneCalls.setChecked(intent.getBooleanExtra(SetupActivity.EXTRA_BACKUP_PHONE_CALLS, true));
        view.setOnTouchListener(this);
        return view;
    }
	
	private void onSwypeFromRightToLeft() {
		((SetupActivity) getActivity()).onAskForCurrentCallsLogBackupFragmentEnded(iBackupPhoneCalls.isChecked());
    }
	
	private void onSwypeFromLeftToRight() {
    }
	
	@Override
	public void onClick(View view) { onSwypeFromRightToLeft(); }

	@Override
	public boolean onTouch(View view, MotionEvent event) { return iGesturesDetector.onTouchEvent(event); }
	
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent evt1, MotionEvent evt2, float velocityX, float velocityY) {
            try {
                // A fling drifting more than 250 pixels vertically is not taken as a horizontal
                // swipe. Example: start (400, 300), end (250, 320), velocityX -300: dx 150 > 120
                // and speed 300 > 200, so it counts as right to left.
                if (Math.abs(evt1.getY() - evt2.getY()) > SWIPE_MAX_OFF_PATH) return false;
                if (evt1.getX() - evt2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onSwypeFromRightToLeft();
                } else if (evt2.getX() - evt1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onSwypeFromLeftToRight();
                }
            } catch (Exception e) {}
            return false;
        }

        @Override
        public boolean onDown(MotionEvent event) { return true; }
    }
}
