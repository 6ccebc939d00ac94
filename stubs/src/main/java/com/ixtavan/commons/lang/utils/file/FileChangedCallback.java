/*
 * Stand-in for the maker's commons library (com.ixtavan.commons): only the members that this
 * project calls.
 */
package com.ixtavan.commons.lang.utils.file;

public interface FileChangedCallback {

	void fileChanged(FileChangedEvent event);

	void folderChanged(FolderChangedEvent event);
}
