/*
 * Shows the setup page that asks whether to copy the current text messages and reports the
 * switch's state to SetupActivity in both directions. The next button or a right-to-left fling
 * passes true to go on; the previous button or a left-to-right fling passes false to return to the
 * call-log page. Flings are detected as on that page, through a GestureDetector fed from the root
 * view's touch events.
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

public class AskForCurrentTextMessagesBackupFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
	private GestureDetector iGesturesDetector; 
	
	private Switch iBackupTextMessages;
	
	/**
	 * The detector is made once per instance and routes flings to the inner listener.
	 */
	public AskForCurrentTextMessagesBackupFragment() { iGesturesDetector = new GestureDetector(getActivity(), new SwipeGestureDetector()); }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_ask_for_current_messages_backup_fragment, container, false);
        view.findViewById(R.id.previous_button).setOnClickListener(this);
        view.findViewById(R.id.next_button).setOnClickListener(this);
        iBackupTextMessages = (Switch) view.findViewById(R.id.backup_text_messages);
        Intent intent = getActivity().getIntent();
        // A value the activity already stored overrides the layout default; hasExtra makes the
        // true fallback unused.
        if (intent.hasExtra(SetupActivity.EXTRA_BACKUP_MESSAGES)) iBackupTextMessages.setChecked(intent.getBooleanExtra(SetupActivity.EXTRA_BACKUP_MESSAGES, true));
        view.setOnTouchListener(this);
        return view;
    }
	
	private void onSwypeFromRightToLeft() {
		((SetupActivity) getActivity()).onAskForCurrentTextMessagesBackupFragmentEnded(iBackupTextMessages.isChecked(), true);
    }
	
	private void onSwypeFromLeftToRight() {
		((SetupActivity) getActivity()).onAskForCurrentTextMessagesBackupFragmentEnded(iBackupTextMessages.isChecked(), false);
    }
	
	@Override
	public void onClick(View view) {
		// Both buttons share this listener, so the clicked view's id picks the direction; other
		// ids do nothing.
		switch (view.getId()) {
			case R.id.previous_button:
				onSwypeFromLeftToRight();
				break;
			case R.id.next_button:
				onSwypeFromRightToLeft();
				break;
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) { return iGesturesDetector.onTouchEvent(event); }
	
	private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 250;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent evt1, MotionEvent evt2, float velocityX, float velocityY) {
            try {
                // Same thresholds as the call-log page: more than 250 pixels of vertical drift
                // cancels, otherwise more than 120 pixels sideways at over 200 pixels per second
                // picks the direction.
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
