/*
 * Base activity that keeps a stack of fragments in R.id.fragment, each added under its class name
 * as both tag and back-stack name, so the top entry's name finds the fragment shown. Menu
 * selections and activity results go to that fragment; Back pops one fragment, and finishes when
 * only one remains.
 */
package com.briravex.telephonydatabackup;

import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class FragmentActionBarActivity extends AppCompatActivity {
	public String getCurrentFragmentName() {
		int fragments = getSupportFragmentManager().getBackStackEntryCount();
		// Null while the back stack is empty.
		if (fragments == 0) return null;
		return getSupportFragmentManager().getBackStackEntryAt(fragments - 1).getName();
	}
	
	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentByTag(getCurrentFragmentName());
	}
	
	public void setCurrentFragment(Fragment fragment) {
		// Even the first fragment goes on the back stack, so a count of one means a single
		// fragment is shown.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment, fragment.getClass().getName()).addToBackStack(fragment.getClass().getName()).commit();
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Always reports the item handled, whatever the fragment returns.
		getSupportFragmentManager().findFragmentByTag(getCurrentFragmentName()).onOptionsItemSelected(item);
		return true;
	}
	
	public void goPreviousFragment() {
		getSupportFragmentManager().popBackStack();
		invalidateOptionsMenu();
	}
	
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) finish();
		else goPreviousFragment();
	}
	
	public void removeAllFragments() {
		// Pops synchronously down to one entry, then pops the last one asynchronously.
		while (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			getSupportFragmentManager().popBackStackImmediate();
		}
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			getSupportFragmentManager().popBackStack();
		}
	}
	
	@Override
	public void recreate() {
		// Empties the back stack before the activity is rebuilt.
		removeAllFragments();
		super.recreate();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super hands results to registered launchers; the current fragment, when there is one,
		// gets every result too.
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getCurrentFragment();
		if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
	}
}
