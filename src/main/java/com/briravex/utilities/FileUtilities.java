/*
 * Static helpers for path checks and for copying bytes between files and streams. Each copy
 * overload opens its own File or path side, passes the byte loop to copy(InputStream,
 * OutputStream), and closes only the streams it opened, so streams the caller passes in stay open.
 * Failures are logged through LogUtilities and returned as false or null instead of being thrown.
 */
package com.briravex.utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtilities {
	
	/**
	 * Number of bytes read and written per chunk in the stream copy loop.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Returns null after logging if File.getCanonicalFile throws.
	 */
	public static File getCanonicalFile(String path) {
		try { return new File(path).getCanonicalFile(); }
		catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
		return null;
	}
	
	public static boolean isSymLink(String path) {
		try {
			File file = new File(path);
	        // The parent directory is resolved first, so the canonical and absolute forms can
	        // differ only because of a link at the last name element; links higher up the path are
	        // not counted.
	        if (file.getParent() != null) file = new File(file.getParentFile().getCanonicalFile(), file.getName());
	        // Differing forms mean the final element resolves to some other place, so it is
	        // treated as a symbolic link.
	        return ! file.getCanonicalFile().equals(file.getAbsoluteFile());
		} catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
		return false;
	}
	
    /**
     * True when path equals parent or lies under it by whole path segments: with parent "/data",
     * "/data/x" matches, but "/database" fails because the next character is 'a', not '/'.
     */
    public static boolean isSuccessor(String path, String parent) {
    	if (path.equals(parent)) return true;
    	if (path.startsWith(parent)) {
    		// A trailing slash on parent already marks a segment boundary, so any prefix match
    		// counts.
    		if (parent.endsWith("/")) return true;
    		if (path.substring(parent.length(), parent.length()+1).equals("/")) return true;
    	}
    	return false;
    }
    
    public static String getFileExtension(String path) {
    	// Uses the last dot in the path, so "archive.tar.gz" yields "gz"; a path with no dot
    	// yields an empty string.
    	int index = path.lastIndexOf(".");
		return index == -1 ? "" : path.substring(index+1);
    }
    
    /**
     * Reads until read returns -1 or 0 and writes exactly the bytes read; neither stream is closed
     * here, so the caller still owns both.
     */
    public static boolean copy(InputStream source, OutputStream destination) {
    	try {
    		int length;
    		byte[] bytes = new byte[BUFFER_SIZE];
    		while ((length = source.read(bytes)) > 0) destination.write(bytes, 0, length);
    		return true;
    	} catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
		return false;
    }

    public static boolean copy(File source, File destination) {
    	InputStream sourceStream = null;
    	OutputStream destinationStream = null;
    	try {
    		boolean result;
    		sourceStream = new FileInputStream(source);
    		destinationStream = new FileOutputStream(destination);
			result = copy(sourceStream, destinationStream);
			// Closes on the normal path; the finally block releases the streams when an exception
			// skips these calls.
			sourceStream.close();
			destinationStream.flush();
			destinationStream.close();
			return result;
    	} catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
    	finally {
    		try {
    			if (sourceStream != null) sourceStream.close();
    			if (destinationStream != null) { destinationStream.flush(); destinationStream.close(); }
			} catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
    	}
    	return false;
    }
    
    public static boolean copy(File source, OutputStream destination) {
    	InputStream sourceStream = null;
    	try {
    		boolean result;
    		sourceStream = new FileInputStream(source);
			result = copy(sourceStream, destination);
			sourceStream.close();
			return result;
    	} catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
    	finally {
    		try {
    			if (sourceStream != null) sourceStream.close();
			} catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
    	}
    	return false;
    }
    
    public static boolean copy(String source, OutputStream destination) { return copy(new File(source), destination); }

    public static boolean copy(InputStream source, File destination) {
    	OutputStream destinationStream = null;
    	try {
    		boolean result;
    		destinationStream = new FileOutputStream(destination);
			result = copy(source, destinationStream);
			destinationStream.flush();
			destinationStream.close();
			return result;
    	} catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
    	finally {
    		try {
    			if (destinationStream != null) { destinationStream.flush(); destinationStream.close(); }
			} catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
    	}
    	return false;
    }
    
    public static boolean copy(InputStream source, String destination) { return copy(source, new File(destination)); }
    
    /**
     * Returns false without touching the destination if the source is missing; otherwise an
     * existing destination is deleted before the copy.
     */
    public static boolean copy(File source, String destination) {
    	if (source.exists()) {
    		File file = new File(destination);
    		if (file.exists()) file.delete();
    		return copy(source, file);
    	}
    	return false;
    }
    
    public static boolean copy(String source, String destination) { return copy(new File(source), destination); }
    
    public static boolean create(String path) {
		File file = new File(path);
		try { file.createNewFile(); } catch (Exception e) { LogUtilities.show(FileUtilities.class, e); }
		// Returns whether the file exists rather than the createNewFile result, so a file that
		// already existed also yields true.
		return file.exists();
    }
}
