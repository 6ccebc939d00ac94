/*
 * Stand-in for the maker's commons library (com.ixtavan.commons): only the members that this
 * project calls.
 */
package com.ixtavan.commons.lang.utils.file;

import java.io.File;

public class FileChangedEvent {
	private final File target;

	public FileChangedEvent(File target) {
		this.target = target;
	}

	public File getTarget() {
		return target;
	}
}
