/*
 * Represents a device path that is examined through shell commands run by a ShellProcessExecutor.
 * The output of "ls -l -d" for the path is cached per instance and parsed for type, owner and
 * group, and symbolic-link chains are followed to their target. Directory listing and link
 * resolution rely on one lazily created ShellFileCommonOperations shared by all instances. On
 * first use it probes how ls formats its output: whether names carry the full path, and how many
 * fields a directory line and a file line have. After each execute call, results are read from the
 * executor's standard and error output.
 */
package com.briravex.utilities;

import com.briravex.utilities.ShellProcess.ShellProcessExecutor;

import java.util.ArrayList;
import java.util.List;

public class ShellFile {
	
	private static final String MD5SUM_COMMAND = "md5sum";

	private final String iPathname;	
	/**
	 * The cached "ls -l -d" line, or the entry line from the parent's listing. It stays null until
	 * first needed and is never refreshed.
	 */
	private String iInfo;
	
	/**
	 * Created with the first executor passed in and kept even when its probe failed, so a failed
	 * probe is never retried.
	 */
	private static ShellFileCommonOperations iShellFileCommonOperations = null;
	
	private ShellFile(String pathname, String info) {
		iPathname = pathname;
		iInfo = info;
	}
	
	public ShellFile(String pathname) { this(pathname, null); }
	
	/**
	 * Joins with '/', so a parent of "/" gives "//name".
	 */
	public ShellFile(ShellFile parent, String filename) { this(String.format("%s/%s", parent.getPath(), filename), null); }
	
	private static String quoteArgument(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
		// reads it literally. For example, a'b becomes 'a'\''b'.
		return("'" + value.replace("'", "'\\''") + "'");
	}
	
	/**
	 * Synchronized so that concurrent first callers create only one shared instance.
	 */
	private static synchronized ShellFileCommonOperations getShellFileCommonOperationsObject(ShellProcessExecutor executor) {
		if (iShellFileCommonOperations == null) iShellFileCommonOperations = new ShellFileCommonOperations(executor);
		return(iShellFileCommonOperations);
	}
	
	private String getFileInfo(ShellProcessExecutor executor) {
		if (iInfo == null) iInfo = ShellFileCommonOperations.getFileInfo(executor, iPathname);
		return(iInfo);
	}
	
	public String getPath() { return(iPathname); }

	public String getFilename() {
		int i = iPathname.lastIndexOf("/");
		// With no slash, the whole path is the name. A trailing slash, as in "/a/", gives "".
		if (i == -1) return(iPathname);
		return(iPathname.substring(i + 1));
	}
 
	public String getExtension() {
		String name = getFilename();
		int i = name.lastIndexOf(".");
		// The dot is included: "x.tar.gz" gives ".gz", and a name with no dot gives "".
		return (i == -1 ? "" : name.substring(i));
	}
	
	private String getParentPath(String pathname) {
		int i = pathname.lastIndexOf("/");
		// "/sdcard/a" gives "/sdcard", "/a" gives "", and a path with no slash gives null.
		return (i == -1 ? null : pathname.substring(0, i));
	}
	
	public String getParentPath() {
		return(getParentPath(iPathname));
	}
	
	public String getOwner(ShellProcessExecutor executor) {
		String info = getFileInfo(executor);
		// The owner is the second whitespace-separated field of the cached ls line.
		return(info == null ? null : ShellFileCommonOperations.getOwner(info));
	}

	public String getGroup(ShellProcessExecutor executor) {
		String info = getFileInfo(executor);
		return(info == null ? null : ShellFileCommonOperations.getGroup(info));
	}
	
	public boolean isDirectory(ShellProcessExecutor executor) {
		String info = getFileInfo(executor);
		boolean result = false;
		if (info != null) {
			result = ShellFileCommonOperations.isDirectory(info);
			// For a link, the chain is resolved and the final target is tested, so a link to a
			// directory counts as a directory. A broken link gives false.
			if (! result && ShellFileCommonOperations.isSoftLink(info)) {
				String linkPath = getCanonicalPath(executor);
				if (linkPath != null) {
					info = ShellFileCommonOperations.getFileInfo(executor, linkPath);
					if (info != null) result = ShellFileCommonOperations.isDirectory(info);
				}
			}
		}
		return(result);
	}
	
	public boolean isSoftLink(ShellProcessExecutor executor) {
		String info = getFileInfo(executor);
		boolean result = false;
		if (info != null) result = ShellFileCommonOperations.isSoftLink(info);
		return(result);
	}
	
	public boolean isPlainFile(ShellProcessExecutor executor) {
		String info = getFileInfo(executor);
		boolean result = false;
		if (info != null) {
			// Anything whose mode does not start with 'd' or 'l' counts as plain, so device nodes
			// and sockets count too. Links are resolved as in isDirectory.
			result = ShellFileCommonOperations.isPlainFile(info);
			if (! result && ShellFileCommonOperations.isSoftLink(info)) {
				String linkPath = getCanonicalPath(executor);
				if (linkPath != null) {
					info = ShellFileCommonOperations.getFileInfo(executor, linkPath);
					if (info != null) result = ShellFileCommonOperations.isPlainFile(info);
				}
			}
		}
		return(result);
	}

	public boolean exists(ShellProcessExecutor executor) {
		// Not cached: runs ls on every call and is true only when the command succeeds with
		// nothing on error output.
		return(ShellFileCommonOperations.exists(executor, iPathname));
	}

	public String getCanonicalPath(ShellProcessExecutor executor) {
		String info = getFileInfo(executor);
		if (info != null) {
			// A path that is not a link returns itself. For a link, returns the first path in the
			// chain that is not a link, or null when some info can't be read, a target can't be
			// parsed, or the chain is too long. Targets are not normalized, so a link /a/l -> ../b
			// yields "/a/../b".
			if (ShellFileCommonOperations.isSoftLink(info)) {
				ShellFileCommonOperations commonsOperations = getShellFileCommonOperationsObject(executor);
				if (commonsOperations == null) return(null);
				String parentPath = getParentPath(), pathname;
				// As the kernel does, a chain of more than 40 links is taken for a cycle
				for (int links = 1; ; links++) {
					pathname = commonsOperations.getReferencedPathname(parentPath, info);
					if ((pathname == null) || (links > 40)) return(null);
					info = ShellFileCommonOperations.getFileInfo(executor, pathname);
					if (info == null) return(null);
					if (! ShellFileCommonOperations.isSoftLink(info)) break;
					// The next relative target resolves against the directory of the link just
					// reached.
					parentPath = getParentPath(pathname);
				}
				return(pathname);
			} else return(getPath());
		}
		return(null);
	}

	public List<ShellFile> listFiles(ShellProcessExecutor executor) {
		ShellFileCommonOperations commonsOperations = getShellFileCommonOperationsObject(executor);
		if (commonsOperations == null) return(null);
		// Returns null when the probe failed or the listing command failed.
		String[] listOutput = commonsOperations.getChildsInfo(executor, iPathname);
		if (listOutput == null) return(null);
		List<ShellFile> items = new ArrayList<ShellFile>();
		String result;
		for (String entryData : listOutput) {
			result = commonsOperations.getChildPathname(iPathname, entryData);
			// Each child keeps its own listing line as cached info, so later type, owner or group
			// queries on it run no command. Lines that can't be turned into a pathname are
			// skipped.
			if (result != null) items.add(new ShellFile(result, entryData));
		}
		return(items);
	}
	
	public String md5sum(ShellProcessExecutor executor) {
		String md5sum = null;
		// Output counts only if the command succeeded and wrote no error output. The hash is the
		// first field of md5sum's "hash path" line.
		if (executor.execute(String.format("%s %s", MD5SUM_COMMAND, quoteArgument(iPathname))) && executor.getErrorOutput() == null) {
			String stdOutData = executor.getStandardOutput();
			if (stdOutData != null) md5sum = stdOutData.split("[ \t]+")[0];
		}
		return(md5sum);
	}
	
	private static class ShellFileCommonOperations {
		private static final String LIST_FILES_COMMAND = "ls -l";
		private static final String GET_FILE_INFO_COMMAND = "ls -l -d";
		private static final String LS_SEPARATORS_REGEXP = "[ \t]+";
		private static final String LINES_SEPARATOR = "\n";
		
		/**
		 * Stays false unless the probe in initialize parsed both lines. While false,
		 * getChildsInfo, getChildPathname and getReferencedPathname return null.
		 */
		private boolean iAvailable = false;
		private boolean iFilenameIncludesPathname;
		/**
		 * The field counts are used as split limits. They stay -1 if the probe fails.
		 */
		private int iFolderInfoLength = -1, iFileInfoLength = -1;
		
		public boolean isAvailable() { return(iAvailable); }
		
		ShellFileCommonOperations(ShellProcessExecutor executor) { initialize(executor); }
		
		private void initialize(ShellProcessExecutor executor) {
			List<String> commands = new ArrayList<String>();
			commands.add(String.format("%s /", GET_FILE_INFO_COMMAND));
			commands.add(String.format("%s /system/build.prop", GET_FILE_INFO_COMMAND));
			// Runs both probes in one batch and needs exactly two lines back: the first for "/",
			// the second for a known plain file.
			if (executor.execute(commands) && executor.getErrorOutput() == null) {
				String stdOutData = executor.getStandardOutput();
				if (stdOutData != null) {
					String[] lines = stdOutData.split(LINES_SEPARATOR);
					if (lines.length == 2) {
						// Comprobación para ver cómo devuelve el programa ls los datos
						// - Si incluye también el nombre de la ruta
						// - Cuántos campos tiene la salida cuando se listan entradas que
						//   son carpetas y cuántos cuando se listan entradas que son ficheros
						String[] parts = lines[0].split(LS_SEPARATORS_REGEXP);
						iFilenameIncludesPathname = true;
						iFolderInfoLength = parts.length;
						// When the last field of the "/" line is not "/", the name is not part of
						// ls output. The folder count is raised by one so that a split with that
						// limit still keeps the name as its own last part.
						if (! parts[parts.length - 1].equals("/")) {
							iFilenameIncludesPathname = false;
							iFolderInfoLength++;
						}
						iFileInfoLength = lines[1].split(LS_SEPARATORS_REGEXP).length;
						LogUtilities.show(ShellFileCommonOperations.class, String.format(
						        "LS command modifiers: fields-for-folder=%d, fields-for-file=%d, filenames-includes-full-pathname=%s",
						        iFolderInfoLength,
						        iFileInfoLength,
						        Boolean.toString(iFilenameIncludesPathname)));
						iAvailable = true;
					} else {
						LogUtilities.show(ShellFileCommonOperations.class, "Error parsing data output: " + stdOutData);
					}
				} else LogUtilities.show(ShellFileCommonOperations.class, "Error getting data output");
			} else LogUtilities.show(ShellFileCommonOperations.class, "Error executing commands");
		}
		
		public static String getFileInfo(ShellProcessExecutor executor, String pathname) {
			// Static and independent of the probe. Returns the raw standard output, or null if the
			// command failed or wrote error output.
			if (executor.execute(String.format("%s %s", GET_FILE_INFO_COMMAND, quoteArgument(pathname))) && executor.getErrorOutput() == null)
				return(executor.getStandardOutput());
			return(null);
		}
		
		public String[] getChildsInfo(ShellProcessExecutor executor, String pathname) {
			if (isAvailable() && executor.execute(String.format("%s %s", LIST_FILES_COMMAND, quoteArgument(pathname))) && executor.getErrorOutput() == null) {
				String stdOutData = executor.getStandardOutput();
				if (stdOutData != null) return(stdOutData.split(LINES_SEPARATOR));
			}
			return(null);
		}
		
		private String getChildPathname(String parentPathname, String pathnameInfo) {
			if (isAvailable()) {
				String[] parts;
				if (! isSoftLink(pathnameInfo)) {
					// Using the field count as the split limit keeps a name that contains spaces
					// whole in the last part. Directory lines and file lines use separate counts
					// because the probe measured them separately.
					parts = pathnameInfo.split(LS_SEPARATORS_REGEXP, isDirectory(pathnameInfo) ? iFolderInfoLength : iFileInfoLength);
					if (iFilenameIncludesPathname) return(parts[parts.length - 1]);
					else return(String.format("%s/%s", parentPathname, parts[parts.length - 1]));
				} else {
					parts = pathnameInfo.split(LS_SEPARATORS_REGEXP, iFolderInfoLength);
					// A link entry ends in "name -> target". A name or target that itself contains
					// " -> " splits into more than two pieces and yields null.
					String[] names = parts[parts.length - 1].split(" -> ");
					if (names.length == 2) {
						if (iFilenameIncludesPathname) return(names[0]);
						else return(String.format("%s/%s", parentPathname, names[0]));
					}
				}
			}
			return(null);
		}
		
		public String getReferencedPathname(String parentPathname, String pathnameInfo) {
			if (isAvailable() && isSoftLink(pathnameInfo)) {
				String[] parts = pathnameInfo.split(LS_SEPARATORS_REGEXP, iFolderInfoLength);
				String[] names = parts[parts.length - 1].split(" -> ");
				if (names.length == 2) {
					// A relative target is joined to the link's parent directory, and an absolute
					// one is returned as is.
					if (names[1].charAt(0) != '/') return(String.format("%s/%s", parentPathname, names[1]));
					else return(names[1]);
				}
			}
			return(null);
		}
		
		/**
		 * The type is read from the first character of the ls mode string.
		 */
		public static boolean isDirectory(String pathnameInfo) { return(pathnameInfo.charAt(0) == 'd'); }
		public static boolean isSoftLink(String pathnameInfo) { return(pathnameInfo.charAt(0) == 'l'); }
		public static boolean isPlainFile(String pathnameInfo) { return(! isDirectory(pathnameInfo) && ! isSoftLink(pathnameInfo)); }
		
		public static String getOwner(String pathnameInfo) { return(pathnameInfo.split(LS_SEPARATORS_REGEXP)[1]); }
		public static String getGroup(String pathnameInfo) { return (pathnameInfo.split(LS_SEPARATORS_REGEXP)[2]); }
		
		public static boolean exists(ShellProcessExecutor executor, String pathname) {
			// Existence means "ls -l -d" on the quoted path succeeds with no error output.
			return(executor.execute(String.format("%s %s", GET_FILE_INFO_COMMAND, quoteArgument(pathname))) && executor.getErrorOutput() == null);
		}
		
	}
	
}
