/*
 * Stand-in for the maker's commons library (com.ixtavan.commons): only the members that this
 * project calls. Polls with commons-io's FileAlterationMonitor.
 */
package com.ixtavan.commons.lang.utils.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;
import org.apache.commons.io.monitor.FileAlterationMonitor;
import org.apache.commons.io.monitor.FileAlterationObserver;

public class FileChangedWatcher {
	private static final FileChangedWatcher INSTANCE = new FileChangedWatcher();

	private final FileAlterationMonitor monitor = new FileAlterationMonitor(1000);

	private FileChangedWatcher() {
		monitor.setThreadFactory(r -> {
			Thread thread = new Thread(r, "file-changed-watcher");
			thread.setDaemon(true);
			return thread;
		});
	}

	public static FileChangedWatcher getInstance() {
		return INSTANCE;
	}

	/**
	 * Watches the named classpath file and calls back when it changes.
	 */
	public synchronized void watchFile(String name, final FileChangedCallback callback) throws Exception {
		URL url = Thread.currentThread().getContextClassLoader().getResource(name);
		if (url == null || !"file".equals(url.getProtocol())) {
			throw new FileNotFoundException(name + " is not a file on the classpath");
		}
		File file = new File(url.toURI());
		FileAlterationObserver observer = new FileAlterationObserver(file.getParentFile(),
				new NameFileFilter(file.getName()));
		observer.addListener(new FileAlterationListenerAdaptor() {
			@Override
			public void onFileChange(File changed) {
				callback.fileChanged(new FileChangedEvent(changed));
			}
		});
		observer.initialize();
		monitor.addObserver(observer);
		if (monitor.getObservers().iterator().next() == observer) {
			monitor.start();
		}
	}
}
