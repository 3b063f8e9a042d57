/*
 * Collects pathnames of external storage directories: the default external storage when it is
 * mounted, then each subdirectory of /mnt or /storage whose lowercased name starts with a known
 * sdcard prefix. Every path is canonicalised and added only once. Optional filters drop
 * non-writable directories and, through a non-root shell session, paths the shell does not report
 * as directories.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class StorageUtilities {
	private static final String[] MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS = { "/mnt", "/storage" };
	private static final String[] VALID_SDCARD_PREFIXES = { "sdcard", "extsdcard", "external_sd" };
	
    /**
     * Walks the list backwards so removing by index never skips an entry, and returns the same
     * list it was given. If the shell fails to connect, the list comes back unfiltered; an
     * exception stops the loop but keeps the entries not yet checked.
     */
    private static ArrayList<String> removeNotShellAvailablePathnames(Context context, ArrayList<String> pathnames) {
    	ShellProcess shell = new ShellProcess(context, ShellProcess.RootMode.ROOT_NOT_NEEDED);
		if (shell.connect()) {
			ShellProcess.ShellProcessExecutor executor = null;
			try {
				executor = shell.getShellProcessExecutor();
				for (int i=pathnames.size()-1;i>=0;i--) {
					ShellFile file = new ShellFile(pathnames.get(i));
					if (!file.isDirectory(executor)) pathnames.remove(i);
				}
			} catch (Exception e) {
				LogUtilities.show(StorageUtilities.class, e);
			} finally {
				shell.disconnect();
			}
		}
    	return pathnames;
    }
    
    public static ArrayList<String> getAvailableMountPoints(Context context, boolean force_writeable, boolean force_available_for_shell) throws Exception {
    	ArrayList<String> pathnames = new ArrayList<String>(); 
    	File file = Environment.getExternalStorageDirectory();
    	if (file != null) {
	    	if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    		// Canonicalising resolves symlinks, so a volume reached through several links
	    		// yields one string for the duplicate check below.
	    		String pathname = file.getCanonicalFile().getCanonicalPath();
	    		LogUtilities.show(StorageUtilities.class, String.format("Default external storage is pointing to: %s", pathname));
	    		pathnames.add(pathname);
	    	}
    	}
    	for (String root : MOUNTPOINTS_POSSIBLE_ROOT_LOCATIONS) {
    		file = new File(root);
    		if (file.exists()) {
    			File[] items = file.listFiles();
    			// listFiles() returns null when the directory can't be read
    			if (items == null) continue;
    			for (File item : items) {
    				if (item.isDirectory() && (!force_writeable || item.canWrite())) {
		    			String item_name = item.getName().toLowerCase();
    					for (String prefix : VALID_SDCARD_PREFIXES) {
		    				if (item_name.startsWith(prefix)) {
			    				String pathname = item.getCanonicalFile().getCanonicalPath();
			    				if (pathnames.indexOf(pathname) == -1) {
				    				LogUtilities.show(StorageUtilities.class, String.format("Adding external storage pointing to: %s", pathname));
				    				pathnames.add(pathname);
			    				}
		    				}
		    			}
    				}
    			}
    		}
    	}
		LogUtilities.show(StorageUtilities.class, String.format("Returning %d external storage mountpoints", pathnames.size()));
		// The log count above is taken before any shell filtering.
		return force_available_for_shell?removeNotShellAvailablePathnames(context, pathnames):pathnames;
    }
}
