/*
 * Runs shell commands through one long-lived sh or su process and returns each batch's standard
 * output and error as strings. connect() starts the process, checks for root with id when asked,
 * and starts two reader threads, one per output stream. execute() writes a random start marker,
 * the commands and an end marker to the shell. It then blocks until both readers have seen the end
 * marker and cuts out the text between the markers. A run lock lets one batch proceed at a time,
 * and iReadSyncObject hands control between the caller and the readers.
 */
package com.briravex.utilities;

import android.content.Context;
import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class ShellProcess {
	
	private static final String SH_COMMAND = "sh";
	private static final String SU_COMMAND = "su";
	private static final String GET_UID_COMMAND = "id";
	private static final String COMMANDS_SEPARATOR = "\n";
	/**
	 * The marker is echoed once to each stream, so each reader thread gets its own start and end
	 * marker to look for.
	 */
	private static final String ECHO_USING_STDOUT = "echo \"%s\"  >&1";
	private static final String ECHO_USING_STDERR = "echo \"%s\"  >&2";
	
	/**
	 * Indexes into iOutputReaderThreads and into each ShellProcessExecutor's pair of buffers.
	 */
	private static final int STDOUT = 0;
	private static final int STDERR = 1;
	
	/**
	 * ROOT_PREFERRED tries su and falls back to sh if that fails; ROOT_REQUIRED gives no fallback.
	 */
	public static enum RootMode { ROOT_NOT_NEEDED, ROOT_PREFERRED, ROOT_REQUIRED };
	
	private Process iProcess = null;
	private OutputStream iInputStream = null;
	private ShellOutputReaderThread[] iOutputReaderThreads = { null, null };
	private final RootMode iRootMode;
	private SecureRandom iSecureRandom;
	private boolean iRoot;
	private boolean iRunning;
	private boolean iWaiting;
	private boolean iConnecting;
	private boolean iConnected;
	/**
	 * Markers of the batch now running, set by execute and searched for by getOutput and
	 * onDataAvailableFromStream.
	 */
	private String iStartBlock, iEndBlock;
	/**
	 * Guards iWaiting and the handoff between a waiting execute call and the readers or
	 * disconnect.
	 */
	private final Object iReadSyncObject;
	/**
	 * Guards iRunning, which keeps a second batch out until the first one calls unsetLock.
	 */
	private final Object iRunSyncObject;

	public ShellProcess(Context context, RootMode root_mode) {
		iRootMode = root_mode;
		iSecureRandom = null;
		iRoot = false;
		iRunning = iConnecting = iConnected = false;
		iReadSyncObject = new Object();
		iRunSyncObject = new Object();
		LogUtilities.show(this, "Class created");
	}
	
	protected void finalize() throws Exception {
		disconnect();
		LogUtilities.show(this, "Class destroyed");
	}
	
	/**
	 * Runs id through the normal execute path, so the shell must already count as connected; any
	 * output containing uid=0 means root.
	 */
	private boolean gotRootPermissions() throws Exception {
		StringBuffer stdout_buffer = new StringBuffer();
		StringBuffer stderr_buffer = new StringBuffer();
		List<String> commands = new ArrayList<String>();
		commands.add(GET_UID_COMMAND);
		return (execute(commands, stdout_buffer, stderr_buffer) && stdout_buffer.length() > 0 ? StringBufferUtilities.toString(stdout_buffer).contains("uid=0") : false);
	}

	/**
	 * Starts the process and both readers before the root check, because that check needs the
	 * readers to collect the output of id. Any failure, including a refused root check, ends in
	 * disconnect() and a false result.
	 */
	private boolean connect(boolean request_root) {
		boolean connected = false;
		try {
			iProcess = Runtime.getRuntime().exec(request_root ? SU_COMMAND : SH_COMMAND);
			iInputStream = iProcess.getOutputStream();
			iOutputReaderThreads[STDOUT] = new ShellOutputReaderThread(iProcess.getInputStream(), "STDOUT");
			iOutputReaderThreads[STDOUT].start();
			iOutputReaderThreads[STDERR] = new ShellOutputReaderThread(iProcess.getErrorStream(), "STDERR");
			iOutputReaderThreads[STDERR].start();
			if (request_root) {
				if (gotRootPermissions()) connected = true;
				else throw new Exception("Root access rejected by user or device isn't rooted");
			}else connected = true;
		}catch (Exception e) { LogUtilities.show(this, e); disconnect(); }
		return connected;
	}
	
	public synchronized boolean connect() {
		boolean connected = true;
		if (! isConnected()) {
			// iConnected is set early because execute, used by the root check, refuses to run
			// otherwise; its real value is written at the end.
			iConnecting = iConnected = true;
			LogUtilities.show(this, String.format("Trying to start shell session (root %s)", iRootMode == RootMode.ROOT_NOT_NEEDED ? "isn't needed" : iRootMode == RootMode.ROOT_REQUIRED ? "is required" : "isn't required, but preferred"));
			connected = connect(iRootMode == RootMode.ROOT_REQUIRED || iRootMode == RootMode.ROOT_PREFERRED);
			LogUtilities.show(this, String.format("Shell %s started", connected ? "is" : "isn't"));
			// With ROOT_PREFERRED and a refused su, connected is false here, so iRoot stays false
			// even if the sh fallback below succeeds.
			iRoot = connected && (iRootMode == RootMode.ROOT_REQUIRED || iRootMode == RootMode.ROOT_PREFERRED);
			if (! connected && iRootMode == RootMode.ROOT_PREFERRED) {
				LogUtilities.show(this, "Trying to start shell session without root permissions");
				connected = connect(false);
				LogUtilities.show(this, String.format("Shell without root permissions %s started", connected ? "is" : "isn't"));
			}
			// A fresh process has no batch running, so any earlier lock state is cleared.
			iRunning = false;
			iConnected = connected;
			iConnecting = false;
		}
		return connected;
	}
	
	/**
	 * Cancels both readers and ends the process, then always clears the connection state.
	 */
	public void disconnect() {
		if (isConnected()) {
			try {
				LogUtilities.show(this, "Trying to end shell connections");
				if (iOutputReaderThreads[STDOUT] != null) iOutputReaderThreads[STDOUT].cancel();
				if (iOutputReaderThreads[STDERR] != null) iOutputReaderThreads[STDERR].cancel();
				if (iInputStream != null) iInputStream.close();
				try {
					if (iProcess != null) iProcess.destroy();
				}catch (Exception e) {}
				LogUtilities.show(this, "Shell connections are ended");
			}catch (Exception e) { LogUtilities.show(this, e); }
			finally {
				iProcess = null;
				iInputStream = null;
				iOutputReaderThreads[STDERR] = iOutputReaderThreads[STDOUT] = null;
				iConnected = false;
				// Wakes an execute call that is blocked waiting for end markers; it then sees
				// isConnected() false and returns false.
				synchronized (iReadSyncObject) {
					iWaiting = false;
					iReadSyncObject.notify();
				}
			}
		}
	}
	
	public boolean isConnected() {
		return iConnected;
	}

	public boolean isConnecting() {
		return iConnecting;
	}

	public boolean isRunning() {
		return iRunning;
	}
	
	public boolean isRoot() {
		return isConnected() ? iRoot : false;
	}
	
	/**
	 * For example, with reader text "<begin>T</begin>\nhi\n<end>T</end>\n" the newline after the
	 * start marker and the one before the end marker are dropped, giving "hi". Empty output gives
	 * null, because then the start marker plus its newline reaches exactly to the end marker and
	 * the length check fails.
	 */
	private String getOutput(int output_type) {
		String output = null;
		if (iOutputReaderThreads[output_type] != null) {
			String value = iOutputReaderThreads[output_type].toString();
			int begin = value.indexOf(iStartBlock), end = value.indexOf(iEndBlock);
			if (begin != -1 && end != -1 && begin < end && (begin + iStartBlock.length() + 1) < end) {
				if (value.substring(end - 1, end).equals("\n")) output = value.substring(begin + iStartBlock.length() + 1, end - 1);
				else output = value.substring(begin + iStartBlock.length() + 1, end);
			}
		}
		return output;
	}
	
	private void clear() {
		if (iOutputReaderThreads[STDOUT] != null) iOutputReaderThreads[STDOUT].clear();
		if (iOutputReaderThreads[STDERR] != null) iOutputReaderThreads[STDERR].clear();
	}
	
	/**
	 * Called by a reader after each stored line. It returns false once that reader's buffer holds
	 * the end marker, which stops its read loop. The waiting execute call is woken only when
	 * neither reader still has a command started.
	 */
	private boolean onDataAvailableFromStream(ShellOutputReaderThread thread) {
		synchronized(iReadSyncObject) {
			if (thread.toString().contains(iEndBlock)) {
				LogUtilities.show(this, String.format("End block has been readed from %s", (iOutputReaderThreads[STDOUT] == thread ? "STDOUT" : "STDERR")));
				thread.commandEnded();
				if (! iOutputReaderThreads[STDOUT].isCommandStarted() && ! iOutputReaderThreads[STDERR].isCommandStarted()) {
					LogUtilities.show(this, "End block has been readed from all streams");
					iWaiting = false;
					iReadSyncObject.notify();
				}else LogUtilities.show(this, "End block hasn't been readed from all streams");
				return false;
			}
		}
		return true;
	}
	
	private void _execute(List<String> commands) throws Exception {
		for (String command : commands) {
			LogUtilities.show(this, "Executing shell command: " + command);
			// Each command is ended with "\n" so the shell runs it as soon as it is written. A ";"
			// would be a syntax error after a command ending in "&" or an empty one.
			iInputStream.write(StringUtilities.getBytes(command + COMMANDS_SEPARATOR));
			iInputStream.flush();
		}
	}

	/**
	 * Synchronized section: only one command batch runs at a time.
	 */
	
	private boolean setLock() throws Exception {
		// Blocks while another batch runs. If the shell is disconnected during the wait, it
		// returns false without taking the lock.
		synchronized(iRunSyncObject) {
			while (iRunning) {
				try {
					iRunSyncObject.wait();
				}catch (Exception e) {}
				if (! isConnected()) { LogUtilities.show(this, "Can't execute commands due to the connection isn't opened"); return false; }
				else {
					if (! iRunning) break;
				}
			}
			iRunning = true;
			LogUtilities.show(this, "Run sync object locked");
		}
		return true;
	}
	
	private void unsetLock() {
		synchronized(iRunSyncObject) {
			iRunning = false;
			iRunSyncObject.notify();
		}
		LogUtilities.show(this, "Run sync object unlocked");
	}
	
	/**
	 * Returns true without running anything when commands is null or empty. Otherwise it returns
	 * true only if the shell is still connected after both end markers arrive. Output from earlier
	 * batches is cleared first, so the markers are searched only in this batch's text.
	 */
	private boolean execute(List<String> commands, StringBuffer stdout, StringBuffer stderr) {
		boolean result = true;
		if (isConnected()) {
			if (commands != null && commands.size() > 0) {
				try {
					if (setLock()) {
						result = false;
						clear();
						if (iSecureRandom == null) iSecureRandom = SecureRandom.getInstance("SHA1PRNG");
						// Three random non-negative ints are concatenated, so a command's own
						// output is unlikely to match the markers.
						String token = String.format("%d%d%d", Math.abs(iSecureRandom.nextInt()), Math.abs(iSecureRandom.nextInt()), Math.abs(iSecureRandom.nextInt()));
						iStartBlock = String.format("<begin>%s</begin>", token);
						iEndBlock = String.format("<end>%s</end>", token);
						LogUtilities.show(this, "Starting commands execution");
						_execute(StringUtilities.getList(new String[] { String.format(ECHO_USING_STDOUT, iStartBlock), String.format(ECHO_USING_STDERR, iStartBlock) } ));
						_execute(commands);
						_execute(StringUtilities.getList(new String[] { String.format(ECHO_USING_STDOUT, iEndBlock), String.format(ECHO_USING_STDERR, iEndBlock) } ));
						LogUtilities.show(this, "Waiting for command execution results");
						// The readers stay in waitForCommand until commandStarted, and they can
						// signal the end only while holding this lock. This lock is released only
						// inside wait(), so the end signal can't be lost before iWaiting is set.
						synchronized (iReadSyncObject) {
							iOutputReaderThreads[STDOUT].commandStarted();
							iOutputReaderThreads[STDERR].commandStarted();
							iWaiting = true;
							while (iWaiting) {
								try {
									iReadSyncObject.wait();
								}catch (Exception e) {}
							}
							StringBufferUtilities.set(stdout, getOutput(STDOUT));
							StringBufferUtilities.set(stderr, getOutput(STDERR));
						}
						// Still false if disconnect, for example after an unexpected EOF, was what
						// woke the wait.
						result = isConnected();
						LogUtilities.show(this, "Command execution results are now available, returning");
					}else LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
				}catch (Exception e) { LogUtilities.show(this, e); }
				finally { unsetLock(); }
			}
		}else {
			result = false;
			LogUtilities.show(this, "Can't execute commands due to the connection isn't opened");
		}
		return result;
	}
	
	public ShellProcessExecutor getShellProcessExecutor() {
		return new ShellProcessExecutor();
	}
	
	/**
	 * Keeps its own stdout and stderr buffers. Each execute overwrites them, and the getters
	 * return the last batch's output.
	 */
	public class ShellProcessExecutor {
		
		private StringBuffer[] iData;
		
		ShellProcessExecutor() {
			iData = new StringBuffer[] { new StringBuffer(), new StringBuffer() }; 
		}
		
		public boolean execute(List<String> commands) {
			return ShellProcess.this.execute(commands, iData[STDOUT], iData[STDERR]);
		}

		/**
		 * A null array or string is treated as nothing to run and reports true.
		 */
		public boolean execute(String[] commands) {
			if (commands != null) {
				List<String> list = new ArrayList<String>();
				for (String command : commands) list.add(command);
				return execute(list);
			}
			return true;
		}

		public boolean execute(String command) {
			if (command != null) {
				List<String> list = new ArrayList<String>();
				list.add(command);
				return execute(list);
			}
			return true;
		}
		
		private String getOutput(int output_type) {
			return StringBufferUtilities.toString(iData[output_type]);
		}
		
		public String getStandardOutput() {
			return getOutput(STDOUT);
		}
		
		public String getErrorOutput() {
			return getOutput(STDERR);
		}
		
		public boolean isRoot() {
			return ShellProcess.this.isRoot();
		}
	}
	
	/**
	 * Reads one stream of the shell line by line into iData. Between batches it sleeps until
	 * commandStarted, or until cancel ends it.
	 */
	private class ShellOutputReaderThread extends Thread {
		private InputStream iStream;
		private StringBuffer iData;
		private boolean icommandStarted;
		private boolean iCancelled;
		private String iDescription;
		
		ShellOutputReaderThread(InputStream stream, String description) {
			iStream = stream;
			iDescription = description;
			iData = new StringBuffer();
			icommandStarted = iCancelled = false;
		}
		
		@Override
		protected void finalize() throws Throwable {
			cancel();
			super.finalize();
		}
		
		/**
		 * notify wakes a thread sleeping in waitForCommand so run can see iCancelled and exit.
		 */
		public synchronized void cancel() {
			if (! iCancelled) {
				try {
					LogUtilities.show(this, String.format("Trying to cancel thread that reads from %s", iDescription));
					iCancelled = true;
					if (iStream != null) iStream.close();
				}catch (Exception e) { LogUtilities.show(this, e); }
				finally {
					iStream = null;
					notify();
					LogUtilities.show(this, String.format("Thread that reads from %s has been cancelled", iDescription));
				}
			}
		}
		
		/**
		 * Reads one byte at a time and stores each byte as one char, growing the buffer by 128.
		 * After 128 chars, the 129th grows it to 256 with 127 free slots left. Returns the line
		 * with its '\n', decoded from UTF-8, partial text at EOF, or null at EOF with nothing read.
		 */
		private String getLine() {
			int character = -1, free_slots = 128, size = 0;
			char item[] = new char[free_slots];
			while (true) {
				try {
					if ((character = iStream.read()) != -1) {
						free_slots--;
						if (free_slots < 0) {
							int newsize = size + 128;
							char aux[] = new char[newsize];
							free_slots = newsize - size - 1;
							System.arraycopy(item, 0, aux, 0, size);
							item = aux;
						}
						char c = (char) character;
						item[size++] = c;
						if (c == '\n') break;
					}else break;
				}catch (Exception e) { LogUtilities.show(this, e); break; }
			}
			// Each char holds one byte (0 to 255), so ISO-8859-1 gives the bytes back unchanged
			return ((character != -1) || (size != 0)) ? new String(String.copyValueOf(item, 0, size).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
		}
		
		public void run() {
			while (true) {
				waitForCommand();
				LogUtilities.show(this, String.format("Waiting for strings in %s", iDescription));
				if (! iCancelled) {
					while (true) {
						String string = getLine();
						if (iCancelled) break;
						if (string != null) {
							// Bare newlines are not stored, so empty echo lines never reach the
							// buffer.
							if (! string.equals("\n")) {
								add(string);
								if (! onDataAvailableFromStream(this)) break;
							}
						}else {
							LogUtilities.show(this, String.format("Received a unexpected EOF from %s", iDescription));
							// EOF means the shell process ended; disconnecting wakes any waiting
							// execute.
							disconnect();
							break;
						}
					}
				}
				if (iCancelled) {
					LogUtilities.show(this, String.format("Exiting thread that reads from %s because has cancelled", iDescription));
					break;
				}
			}
		}
		
		private synchronized void waitForCommand() {
			// A cancel that came before this call has already spent its notify
			if ((! icommandStarted) && (! iCancelled)) {
				try {
					wait();
				}catch (Exception e) { LogUtilities.show(this, e); }
			}
		}
		
		public synchronized void commandStarted() {
			icommandStarted = true;
			notify();
		}
		
		public synchronized void commandEnded() {
			icommandStarted = false;
		}
		
		public boolean isCommandStarted() {
			return icommandStarted;
		}

		private synchronized void add(String string) {
			LogUtilities.show(this, String.format("Received a new line from %s: %s", iDescription, string));
			StringBufferUtilities.append(iData, string);
		}
		
		public synchronized String toString() {
			return StringBufferUtilities.toString(iData);
		}

		public synchronized void clear() {
			StringBufferUtilities.clear(iData);
		}
	}

	/**
	 * Connects a ShellProcess on a background thread and reports the result to the listener on the
	 * main thread.
	 */
	public static class RootShellProcessConnectorTask extends AsyncTask<Void, Void, Boolean> {

		private final ShellProcess iShellProcess;
		private final OnRootPermissionsListener iListener;

		RootShellProcessConnectorTask(ShellProcess shell_process, OnRootPermissionsListener listener) {
			iShellProcess = shell_process;
			iListener = listener;
		}

		RootShellProcessConnectorTask(Context context, OnRootPermissionsListener listener) {
			this(new ShellProcess(context, RootMode.ROOT_REQUIRED), listener);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return iShellProcess.connect();
		}

		@Override
		protected void onPostExecute(Boolean granted) {
			if (iListener != null) {
				if (granted) iListener.onRootPermissionsGranted(iShellProcess);
				else iListener.onRootPermissionsDenied();
			}
		}

		public static void start(ShellProcess shell_process, OnRootPermissionsListener listener) {
			AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(shell_process, listener));
		}

		public static void start(Context context, OnRootPermissionsListener listener) {
			AsyncTaskUtilities.execute(new RootShellProcessConnectorTask(context, listener));
		}

		public interface OnRootPermissionsListener {
			void onRootPermissionsGranted(ShellProcess shell_process);
			void onRootPermissionsDenied();
		}
	}
}
