/*
 * Writes, checks and extracts zip archives with the java.util.zip streams. Each method opens its
 * own stream and closes it in finally. createZip copies files into entries through
 * FileUtilities.copy, and isValid recomputes every entry's CRC32. unpackZip asks an
 * OnWorkingWithEntryFile listener before each entry is written and after each file. No state is
 * kept between calls.
 */
package com.briravex.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers. Failures are logged and reported as false rather than thrown.
 */
public class ZipFileUtilities {
	
	/**
	 * Size of the single read buffer that isValid reuses for every entry.
	 */
	private static final int BUFFER_SIZE = 4096;
	
	/**
	 * Lets the caller choose the entries to extract and handle each extracted file.
	 */
	public interface OnWorkingWithEntryFile {
		/**
		 * Called before an entry is extracted. base_path is the full path where entry_file would be
		 * written; false skips the entry.
		 */
		boolean onEntryFileLocated(String base_path, String entry_file);
		
		/**
		 * Called once an accepted entry has been written to base_path, the full path of the
		 * extracted file. False stops the extraction.
		 */
		boolean onEntryFileRestored(String base_path, String entry_file);
	}
	
	/**
	 * Each key is an entry name, such as "databases/application.db", and its value the path of the
	 * file stored under that name. An existing file at zip_path is overwritten.
	 */
	public static boolean createZip(String zip_path, Map<String, String> files) {
		// Declared outside the try so that finally can close it when an exception stops the
		// writing.
		ZipOutputStream stream = null;
		try {
			boolean result = true;
			stream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip_path)));
			// Entries are written in the map's iteration order.
			for (Map.Entry<String, String> file : files.entrySet()) {
				stream.putNextEntry(new ZipEntry(file.getKey()));
				// The source file's bytes go straight into the open entry.
				result = FileUtilities.copy(file.getValue(), stream);
				stream.closeEntry();
				// A failed copy stops the loop after its entry is closed, so the archive is still
				// closed but false is returned.
				if (! result) break;
			}
			// Closing writes the archive's central directory; a failure here is caught like any
			// other. Setting stream to null keeps finally from closing it a second time.
			stream.close();
			stream = null;
			return result;
		} catch (Exception e) { LogUtilities.show(ZipFileUtilities.class, e); }
		finally {
			try {
				if (stream != null) stream.close();
			} catch (Exception e) { LogUtilities.show(ZipFileUtilities.class, e); }
		}
		return false;
	}
	
	/**
	 * Opens the archive and reads every entry, comparing its data against the stored CRC. A
	 * missing or unreadable file is not valid.
	 */
	public static boolean isValid(File zip_file) {
		ZipFile file = null;
		try {
			file = new ZipFile(zip_file);
			byte[] bytes = new byte[BUFFER_SIZE];
			Enumeration<? extends ZipEntry> entries = file.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// A fresh CRC for each entry, compared with the value the archive stores for it.
				CRC32 crc = new CRC32();
				InputStream stream = file.getInputStream(entry);
				try {
					int length;
					while ((length = stream.read(bytes)) > 0) crc.update(bytes, 0, length);
				} finally {
					// Closed even when a read throws, before the exception reaches the outer
					// catch.
					stream.close();
				}
				// The first mismatch ends the check, and the remaining entries are not read.
				if (crc.getValue() != entry.getCrc()) {
					LogUtilities.show(ZipFileUtilities.class, String.format("Wrong CRC for entry %s", entry.getName()));
					return false;
				}
			}
			return true;
		} catch (Exception e) { LogUtilities.show(ZipFileUtilities.class, e); }
		finally {
			try {
				if (file != null) file.close();
			} catch (Exception e) { LogUtilities.show(ZipFileUtilities.class, e); }
		}
		return false;
	}
	
	/**
	 * Entries are extracted under destination_path, keeping their relative paths, when the
	 * listener accepts them. Files already there are overwritten. Returns false as soon as an
	 * entry can't be written or the listener rejects an extracted file; entries extracted before
	 * are left in place.
	 */
	public static boolean unpackZip(String zip_path, String destination_path, OnWorkingWithEntryFile listener) {
		ZipInputStream stream = null;
		try {
			stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip_path)));
			ZipEntry entry;
			while ((entry = stream.getNextEntry()) != null) {
				// The entry name is joined to destination_path as it is, so entries inside folders
				// keep their folder structure.
				File file = new File(destination_path, entry.getName());
				// The listener sees the target path before anything is written, so it can skip the
				// entry.
				if (listener.onEntryFileLocated(file.getPath(), entry.getName())) {
					// Folder entries are only created; onEntryFileRestored is called for files
					// only.
					if (entry.isDirectory()) file.mkdirs();
					else {
						// Parent folders are created here because an archive need not list folder
						// entries before their files.
						file.getParentFile().mkdirs();
						// Reading from the ZipInputStream stops at the end of the current entry,
						// so only that entry's bytes are copied.
						if (! FileUtilities.copy(stream, file)) return false;
						if (! listener.onEntryFileRestored(file.getPath(), entry.getName())) return false;
					}
				}
				// Skips any unread data of a skipped entry and moves on to the next header.
				stream.closeEntry();
			}
			return true;
		} catch (Exception e) { LogUtilities.show(ZipFileUtilities.class, e); }
		finally {
			try {
				if (stream != null) stream.close();
			} catch (Exception e) { LogUtilities.show(ZipFileUtilities.class, e); }
		}
		return false;
	}
}
