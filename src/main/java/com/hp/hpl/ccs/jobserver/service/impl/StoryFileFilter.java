/*
 * Filters entry XML files. accept(File) takes files modified strictly after a stored time in
 * milliseconds whose lowercased name contains "-entry.xml" and ends in "xml"; accept(File, String)
 * checks only the name.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;

/**
 * ClassName: StoryFileFilter<br>
 * Function: File filter according to date of last checked, suffix
 */
public class StoryFileFilter implements IOFileFilter {

	private long rootFolderLastChecked;

	public StoryFileFilter(long rootFolderLastChecked) {
		this.rootFolderLastChecked = rootFolderLastChecked;
	}

	@Override
	public boolean accept(File file) {
		// A file modified exactly at the threshold is rejected. "Story-Entry.XML" passes the name
		// test, while "a-entry.xml.bak" fails it.
		if (file.lastModified() > rootFolderLastChecked) {
			if (file.getName().toLowerCase().endsWith("xml") &&
					file.getName().toLowerCase().indexOf("-entry.xml") != -1) {
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	@Override
	public boolean accept(File dir, String name) {
		// No modification time is checked here.
		if (name.toLowerCase().endsWith("xml") &&
				name.toLowerCase().indexOf("-entry.xml") != -1) {
			return true;
		}else{
			return false;
		}
	}

	public long getRootFolderLastChecked() {
		return rootFolderLastChecked;
	}

	public void setRootFolderLastChecked(long rootFolderLastChecked) {
		this.rootFolderLastChecked = rootFolderLastChecked;
	}

	public static void main(String[] args) {
		// A threshold of 1 ms lets through nearly any file, and TrueFileFilter makes listFiles
		// descend into every subdirectory.
		StoryFileFilter sff = new StoryFileFilter(1);
		Object[] apXmlFiles = FileUtils.listFiles(new File("D:/a/AP Online - Sports"), sff, TrueFileFilter.TRUE).toArray();
		for (Object o : apXmlFiles) {
			System.out.println(o);
		}
	}
}
