/*
 * Lets the user browse folders under one or more root folders and returns the chosen one as the
 * activity result. onCreate reads the roots, the start path and an optional folder-name pattern
 * from the intent. showFolderContents checks a path, records it on the visited-folder stack and
 * starts a background task that lists its visible subfolders, sorted case-insensitively. The
 * task's main-thread step then refills the adapter's list and refreshes the menu. List clicks and
 * Back both move through folders this way, with "" meaning the list of roots. Save returns the
 * current folder with RESULT_OK; every other way out leaves RESULT_CANCELED.
 */
package com.briravex.telephonydatabackup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briravex.dialogs.MultiEditTextDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderSelectionActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * SELECTED_PATH names the result extra; the other four keys are read from the launching
	 * intent, and ROOT_FOLDERS is a string ArrayList.
	 */
	public static final String SELECTED_PATH = "selected-folder";
	public static final String START_PATH = "start-folder";
	public static final String ROOT_FOLDERS = "root-folders";
	public static final String FOLDER_NAME_REGEXP = "folder-name-regexp";
	public static final String FOLDER_NAME_ERROR_MESSAGE = "folder-name-error-message";
	
	/**
	 * Keys of each list entry map: the adapter shows key and image, while pathname is the folder
	 * opened when the entry is clicked.
	 */
	private static final String ITEM_KEY = "key";
	private static final String ITEM_IMAGE = "image";
	private static final String ITEM_PATHNAME = "pathname";
	
	/**
	 * Backs the SimpleAdapter directly, so results are copied into this same list and the adapter
	 * notified, never replaced.
	 */
	private List<HashMap<String, Object>> iCurrentFolderEntries = new ArrayList<HashMap<String, Object>>();
	/**
	 * Folder now shown, "" standing for the root list; the task's constructor sets it as soon as a
	 * load starts, before the listing arrives.
	 */
	private String iCurrentFolder;
	/**
	 * Start folder after the root check; Back at the bottom of the history finishes here instead
	 * of showing the root list.
	 */
	private String iInitialFolder;
	private List<String> iRootFolders;
	/**
	 * History of shown paths, newest last; showFolderContents pushes only when the top differs, so
	 * equal paths never sit next to each other.
	 */
	private List<String> iVisitedFolders = new ArrayList<String>();
	private View iFolderInfoLayout;
	private TextView iFolderNameText;
	
	private ListView iListView;
	/**
	 * Only the latest listing may publish: a new request cancels the running task first.
	 */
	private ShowFolderContentsTask iShowFolderContentsTask = null;
	private boolean iIsFirstLoad = true;
	/**
	 * Null when no FOLDER_NAME_REGEXP extra is given, which turns off every name check.
	 */
	private Pattern iPattern = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.folder_selection_activity);
        
        iFolderInfoLayout = findViewById(R.id.folder_info_layout);
        iFolderNameText = (TextView) findViewById(R.id.folder_name);
        
        iListView = (ListView) findViewById(R.id.list);
		iListView.setAdapter(new SimpleAdapter(this, iCurrentFolderEntries, R.layout.folder_selection_listitem,  new String[] {ITEM_KEY, ITEM_IMAGE}, new int[] {R.id.name, R.id.icon}));
		iListView.setEmptyView(findViewById(R.id.empty_folder));
		iListView.setOnItemClickListener(this);
		
        iRootFolders = getIntent().getStringArrayListExtra(ROOT_FOLDERS);
        // Without the extra, external storage is the one root.
        if (iRootFolders == null) {
        	iRootFolders = new ArrayList<String>();
        	iRootFolders.add(Environment.getExternalStorageDirectory().getPath());
        }
        
        iCurrentFolder = getIntent().hasExtra(START_PATH) ? getIntent().getStringExtra(START_PATH) : "";
        if (iCurrentFolder == null) iCurrentFolder = "";
        
        // A start path under no root is dropped to "", e.g. "/data/x" with the single root
        // "/storage/emulated/0" opens that root instead.
        boolean rootFolderFound = false;
        for (String rootFolder : iRootFolders) if (iCurrentFolder.startsWith(rootFolder)) {
        	rootFolderFound = true;
        	break;
        }
        
        if (! rootFolderFound) iCurrentFolder = "";
        iInitialFolder = iCurrentFolder;
        
        // Pattern.compile throws PatternSyntaxException for an invalid expression.
        if (getIntent().hasExtra(FOLDER_NAME_REGEXP))
			iPattern = Pattern.compile(getIntent().getStringExtra(FOLDER_NAME_REGEXP));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
		// Stays cancelled unless saveFolder replaces it, so Back, Up and the folder-up exit all
		// report no selection.
		setResult(RESULT_CANCELED);
		LogUtilities.show(this, "Class created");
		showFolderContents(iCurrentFolder);
		AdsUtilities.setAdsVisibility(this, new AdsUtilities.AdLoadedListener(this));
	}
	
	@Override
	protected void onDestroy() {
		// A cancelled task skips onPostExecute, so no view is touched after destruction.
		if (iShowFolderContentsTask != null) iShowFolderContentsTask.cancel(true);
		ProgressDialogViewer.hide(this);
		super.onDestroy();
		AdsUtilities.destroyAds(this);
		LogUtilities.show(this, "Class destroyed");
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	AdsUtilities.resumeAds(this);
    }
    
    @Override
    protected void onPause() {
    	AdsUtilities.pauseAds(this);
    	super.onPause();
    }
	
	public Activity getActivity() {
		return this;
	}
	
	private ListView getListView() {
		return iListView;
	}
	
	@Override
	public void onBackPressed() {
		// Pops the current folder and shows the one beneath it; showing that one pushes nothing
		// because it is already on top, e.g. ["/a", "/a/b"] becomes ["/a"]. When the history
		// empties, one root or being back at the start folder finishes; otherwise the root list is
		// shown and "" becomes the new bottom.
		if (!iVisitedFolders.isEmpty()) {
			iVisitedFolders.remove(iVisitedFolders.size()-1);
			if (iVisitedFolders.isEmpty()) {
				if ((iRootFolders.size() == 1) || (iCurrentFolder.equals(iInitialFolder)))
					finish();
				else showFolderContents("");
			} else showFolderContents(iVisitedFolders.get(iVisitedFolders.size()-1));
		} else finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.folder_selection_menu, menu);
		// Make-folder and Save appear only inside a real folder, not on the root list;
		// invalidateOptionsMenu after each load reruns this.
		boolean visible = !iCurrentFolder.equals("");
		menu.findItem(R.id.mkdir).setVisible(visible);
		menu.findItem(R.id.save).setVisible(visible);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up closes at once, without stepping back through the history as Back does.
		if (id == android.R.id.home) finish();
		else if (id == R.id.mkdir) createFolder();
		else if (id == R.id.save) saveFolder();
		return true;
	}
	
	private void saveFolder() {
		// Paths lose their leading '/' when a pattern is set, so it is added back here:
		// "storage/x" is returned as "/storage/x".
		setResult(RESULT_OK, new Intent().putExtra(SELECTED_PATH, String.format("%s%s", iCurrentFolder.startsWith("/") ? "" : "/", iCurrentFolder)));
		finish();
	}
	
	private void createFolder() {
		MultiEditTextDialog multi_edit_text_dialog = new MultiEditTextDialog(this, "", false);
		multi_edit_text_dialog.setTitle(R.string.create_folder);
		multi_edit_text_dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pathname = ((MultiEditTextDialog) dialog).getText();
				// testPathnameRegExp shortens the name at the first segment that fails, so
				// equality means all segments passed; on failure its toast is the only feedback
				// and nothing is created. The name may hold '/', and on success the new folder is
				// opened.
				if (testPathnameRegExp(pathname).equals(pathname)) {
					pathname = String.format("%s/%s", iCurrentFolder, pathname);
					boolean result = InternalCommands.createFolder(pathname);
					Toast.makeText(getBaseContext(), result ? R.string.folder_creation_ok : R.string.folder_creation_error, Toast.LENGTH_LONG).show();
					if (result) showFolderContents(pathname);
				}
			}
		});
		multi_edit_text_dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
		multi_edit_text_dialog.show();
	}
	
	/**
	 * Returns the segments up to the first one the pattern rejects, joined by '/'; empty segments
	 * are not tested and no separator goes before the first kept one. Example with [a-z]+:
	 * "/abc/X1/def" splits into "", "abc", "X1", "def", builds "abc", stops at "X1" with a toast
	 * and returns "abc". The pattern must also match every segment of the root path.
	 */
	private String testPathnameRegExp(String pathname) {
		if (iPattern == null) return pathname;
		// Lets "" through unchanged, so the root list works with a pattern set.
		if (pathname.length() == 0) return pathname;
		String[] splitted_pathname = pathname.split("/");
		StringBuilder sb = new StringBuilder();
		for(int i = 0;i < splitted_pathname.length;++ i) {
			Matcher matcher = iPattern.matcher(splitted_pathname[i]);
			if ((splitted_pathname[i].length() != 0) && (! matcher.matches())) {
				Toast.makeText(this, getIntent().getStringExtra(FOLDER_NAME_ERROR_MESSAGE), Toast.LENGTH_LONG).show();
				break;
			}
			if (sb.length() != 0) sb.append("/");
			sb.append(splitted_pathname[i]);
		}
		return sb.toString();
	}
	
	private void showFolderContents(String path) {
		if (iShowFolderContentsTask != null) {
			iShowFolderContentsTask.cancel(true);
			iShowFolderContentsTask = null;
		}
		// With a pattern the path comes back without its leading '/' and cut at the first rejected
		// segment.
		path = testPathnameRegExp(path);
		if (iVisitedFolders.isEmpty() || (! iVisitedFolders.get(iVisitedFolders.size()-1).equals(path)))
			iVisitedFolders.add(path);
		// Only the first load shows the progress dialog; later loads swap the list without it.
		if (iIsFirstLoad) {
			iIsFirstLoad = false;
			ProgressDialogViewer.show(this);
		}
		AsyncTaskUtilities.execute(iShowFolderContentsTask = new ShowFolderContentsTask(path));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		LogUtilities.show(this, String.format("List item clicked at position %d", position));
		// Each entry carries the full path to open, so no joining with the current folder is
		// needed.
		String sub_path = (String) iCurrentFolderEntries.get(position).get(ITEM_PATHNAME);
		// Puts back the '/' that pattern-checked paths lose.
		if (! sub_path.startsWith("/")) sub_path = "/" + sub_path;
		if (((Integer) iCurrentFolderEntries.get(position).get(ITEM_IMAGE)) == R.drawable.ic_file_type_is_folder_up) {
			// Going up to the folder visited before the current one drops the current one, so Back
			// goes on upwards.
			if (iVisitedFolders.size() >= 2 && iVisitedFolders.get(iVisitedFolders.size()-2).equals(sub_path)) iVisitedFolders.remove(iVisitedFolders.size()-1);
			// Going up above every root leads to the root list, or closes the activity when there
			// is a single root. Example with roots "/storage/emulated/0" and "/storage/1234": up
			// from "/storage/1234" gives "/storage", which is under neither, so "" is shown.
			boolean rootFolderFound = false;
			for(String rootFolder : iRootFolders) {
				if (sub_path.startsWith(rootFolder)) {
					rootFolderFound = true;
					break;
				}
			}
			if (! rootFolderFound) {
		    	if (iRootFolders.size() == 1) {
		    		finish();
		    		return;
		    	}
			    sub_path = "";
			}
		}
		showFolderContents(sub_path);
	}
	
	/**
	 * Lists one folder off the main thread. The constructor runs on the main thread and sets
	 * iCurrentFolder at once; doInBackground may still change it, and onPostExecute publishes
	 * iEntries only when not cancelled.
	 */
	private class ShowFolderContentsTask extends AsyncTask<Void, Void, Void> {
		private List<HashMap<String, Object>> iEntries = null;
    	private boolean iHideFolderUpEntry = false;
    	/**
    	 * String resource id of a message to toast; 0 means none.
    	 */
    	private int iError = 0;
    	
    	ShowFolderContentsTask(String currentPath) {
    		// With one root the root list is never shown: "" becomes that root, with no up entry.
    		if (currentPath.equals("") && (iRootFolders.size() == 1)) {
    			currentPath = iRootFolders.get(0);
    			iHideFolderUpEntry = true;
    		}
    		iCurrentFolder = currentPath;
    	}
    	
	    private HashMap<String, Object> createListViewItem(String key, String pathname, int image) {
	    	HashMap<String, Object> item = new HashMap<String, Object>();
	    	item.put(ITEM_KEY, key);
	    	item.put(ITEM_PATHNAME, pathname);
	    	item.put(ITEM_IMAGE, image);
	    	return item;
	    }
    	
	    private class FileNamesComparator implements Comparator<String> {
	    	@Override
			public int compare(String left, String right) {
				// Case-insensitive, so "alpha", "Beta", "gamma" stay in that order.
				return left.compareToIgnoreCase(right);
			}
		}

		@Override
	    protected Void doInBackground(Void... params) {
			// Root list: one entry per root, labelled by its last path component and opening the
			// full root path.
			if (iCurrentFolder.equals("") && (iRootFolders.size() > 1)) {
	    		iEntries = new ArrayList<HashMap<String, Object>>();
	    		for (String rootFolder : iRootFolders)
	    			iEntries.add(createListViewItem(new File(rootFolder).getName(), rootFolder, R.drawable.ic_file_type_is_sdcard));
	    	} else {
				if (iCurrentFolder.equals("")) iCurrentFolder = iRootFolders.get(0);
		    	File f = new File(iCurrentFolder);
	    		List<String> folders = null;
		    	// A missing or unreadable folder still gets a list, so with an up entry the user
		    	// can leave it.
		    	if (! f.exists()) {
		    		iError = R.string.folder_dont_exists;
		    	} else {
				    folders = InternalCommands.getChildFolders(iCurrentFolder);
				    // getChildFolders returns null when the listing fails; unreadable is reported
				    // only when no subfolders came back.
				    if ((folders == null || folders.isEmpty()) && (! f.canRead())) iError = R.string.folder_cant_be_readed;
		    	}
		    	iEntries = new ArrayList<HashMap<String, Object>>();
				// At the sole root there is nowhere to go up to.
				if ((iRootFolders.size() == 1) && iCurrentFolder.equals(iRootFolders.get(0))) iHideFolderUpEntry = true;
		    	if (! iHideFolderUpEntry)
		    		iEntries.add(createListViewItem(getString(R.string.folder_up), InternalCommands.getParentFolder(iCurrentFolder), R.drawable.ic_file_type_is_folder_up));
				if (folders != null) {
		    		Collections.sort(folders, new FileNamesComparator());
					for(String folder : folders)
						iEntries.add(createListViewItem(folder, String.format("%s/%s", iCurrentFolder, folder), R.drawable.ic_file_type_is_folder));
		    	}
	    	}
	    	return null;
	    }
	    
	    @Override
	    protected void onCancelled() {
			// Hides the dialog here because a cancelled task never reaches onPostExecute, and
			// later loads never show it again.
			ProgressDialogViewer.hide(getActivity());
	    	super.onCancelled();
	    }
	    
	    @Override
	    protected void onPostExecute(Void param) {
	    	if (! isCancelled()) {
				ProgressDialogViewer.hide(getActivity());
				if (iError != 0) Toast.makeText(getBaseContext(), iError, Toast.LENGTH_LONG).show();
				// Copied into the adapter's own list rather than replacing it.
				iCurrentFolderEntries.clear();
				for (HashMap<String, Object> entry : iEntries)
					iCurrentFolderEntries.add(entry);
				// The folder name bar is hidden on the root list.
				iFolderInfoLayout.setVisibility(iCurrentFolder.equals("") ? View.GONE : View.VISIBLE);
				iFolderNameText.setText(iCurrentFolder);
				((SimpleAdapter) getListView().getAdapter()).notifyDataSetChanged();
				invalidateOptionsMenu();
	    	}
	    }
	}
	
	private static class InternalCommands {
		public static String getParentFolder(String pathname) {
			// Examples: "/a/b" gives "/a"; "/a" gives "" (slash at 0); "a" gives "" (no slash).
			int position = pathname.lastIndexOf("/");
			if (position <= 0) return "";
			return pathname.substring(0, position);
		}
		
		/**
		 * Returns null when path is not a directory or listFiles fails, otherwise the names of
		 * non-hidden children: directories when folders is true, everything else when false.
		 */
		private static List<String> getChilds(String path, boolean folders, boolean files) {
			List<String> childs = null;
			LogUtilities.show(InternalCommands.class, String.format("Trying to get contents of folder '%s'", path + "/"));
			File f = new File(path);
			if (f.isDirectory()) {
		    	File[] files_list = f.listFiles();
		    	if (files_list != null) {
		    		childs = new ArrayList<String>();
		    		for(File file : files_list) {
		    			boolean passed = folders ? (file.isDirectory() && (! file.isHidden())) : ((! file.isDirectory()) && (! file.isHidden()));
		    			if (passed) childs.add(file.getName());
		    		}
		    	}
			}
			return childs;
		}
		
		
		public static List<String> getChildFolders(String path) { return getChilds(path, true, false);	}
		public static List<String> getChildFiles(String path) {	return getChilds(path, false, true); }
	    
	    public static boolean createFolder(String path) {
	    	// mkdirs creates missing parent folders too, and returns false when the folder already
	    	// exists or creation fails.
	    	return new File(path).mkdirs();
	    }
	}
}
