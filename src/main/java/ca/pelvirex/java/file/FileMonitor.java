/*
 * Watches a file or directory with a WatchService and reports creations and modifications to one
 * Listener on a daemon thread. createFor builds the monitor, then starts a thread running run;
 * close ends that thread by closing the service. A directory is registered itself, plus each
 * sub-directory existing at that moment when recursive; a file is watched through its parent
 * directory. A plain file yields only FileChangeEvents for itself. A directory yields
 * FileCreateEvent for new entries and FileChangeEvent for modified ones.
 */
package ca.pelvirex.java.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

import ca.pelvirex.java.notify.Listener;
import ca.pelvirex.java.notify.event.Event;

/**
 * Watches a file, or the entries of a directory, on its own daemon thread. A change sends a
 * FileChangeEvent, a new entry in a watched directory a FileCreateEvent.
 */
public class FileMonitor implements Runnable {

	private static final Logger log = Logger.getLogger(FileMonitor.class);

	/** A watched file, or an entry of a watched directory, changed. */
	public static class FileChangeEvent extends Event {
		public File changed;

		FileChangeEvent(File changed) {
			super("Changed: " + changed);
			this.changed = changed;
		}
	}

	/** An entry named created appeared in the directory within. */
	public static class FileCreateEvent extends Event {
		public File within;
		public String created;

		FileCreateEvent(File within, String created) {
			super("Created: " + new File(within, created));
			this.within = within;
			this.created = created;
		}
	}

	private final Listener listener;

	private final File file;

	private final WatchService watcher;

	private FileMonitor(Listener listener, File file, boolean recursive) throws IOException {
		this.listener = listener;
		// Made absolute so getParentFile is non-null for a bare name and entry.equals(file) in run
		// compares absolute paths on both sides.
		this.file = file.getAbsoluteFile();
		this.watcher = FileSystems.getDefault().newWatchService();
		if (this.file.isDirectory()) {
			if (recursive) {
				try (Stream<Path> dirs = Files.walk(this.file.toPath())) {
					for (Path dir : (Iterable<Path>) dirs.filter(Files::isDirectory)::iterator) {
						register(dir);
					}
				}
			} else {
				register(this.file.toPath());
			}
		} else {
			// A single file cannot be registered, so its parent is watched and run filters that
			// directory's events by the file's name.
			register(this.file.getParentFile().toPath());
		}
	}

	private void register(Path dir) throws IOException {
		dir.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
	}

	public static FileMonitor createFor(Listener listener, File file) {
		return createFor(listener, file, false);
	}

	/** With recursive true, the sub-directories of a directory are watched too. */
	public static FileMonitor createFor(Listener listener, File file, boolean recursive) {
		try {
			FileMonitor monitor = new FileMonitor(listener, file, recursive);
			Thread thread = new Thread(monitor, "FileMonitor " + file);
			thread.setDaemon(true);
			thread.start();
			return monitor;
		} catch (IOException e) {
			log.warn("Cannot watch " + file, e);
			// Callers get null instead of an exception when the watch cannot be set up, such as
			// when the directory is missing.
			return null;
		}
	}

	/** Stops watching; the monitor's thread ends. */
	public void close() {
		try {
			watcher.close();
		} catch (IOException e) {
			log.warn("Cannot close the watch of " + file, e);
		}
	}

	public void run() {
		while (true) {
			WatchKey key;
			try {
				key = watcher.take();
			} catch (InterruptedException | ClosedWatchServiceException e) {
				// After close, take throws ClosedWatchServiceException, and that is how this loop
				// and its thread end.
				return;
			}
			File dir = ((Path) key.watchable()).toFile();
			for (WatchEvent<?> event : key.pollEvents()) {
				// Overflow means events were lost and carries no usable entry name, so it is
				// skipped.
				if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}
				File entry = new File(dir, event.context().toString());
				if (!file.isDirectory()) {
					if (entry.equals(file)) {
						// Listeners run on the monitor thread, so a listener that throws ends this
						// loop for good.
						listener.onEvent(this, new FileChangeEvent(file));
					}
				} else if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					listener.onEvent(this, new FileCreateEvent(dir, entry.getName()));
				} else {
					listener.onEvent(this, new FileChangeEvent(entry));
				}
			}
			// Without reset the key is never queued again, and that directory's later events would
			// not be seen.
			key.reset();
		}
	}
}
