/*
 * A process-wide singleton that stores text and picture files in directories the caller chooses,
 * delegating the file work to FileUtils. Text is written and read with writeCacheFile and
 * readCacheFile, pictures are saved with setPicCache or saveDrawableToSdcard, and clearCache
 * empties a directory.
 */
package com.android.torrania.zhekou.util;

import java.io.File;
import java.io.IOException;

/**
 * Files kept on the SD card: the personal lists' last replies and saved pictures.
 */
public class ConfigCache {
	private static ConfigCache mCache;

	/**
	 * synchronized, so threads that call this for the first time at the same moment still share
	 * one instance.
	 */
	public static synchronized ConfigCache getInstance() {
		if (mCache == null) {
			mCache = new ConfigCache();
		}
		return mCache;
	}

	/**
	 * Writes text to dir/name, creating dir and replacing the old content.
	 */
	public void writeCacheFile(String dir, String name, String text) {
		FileUtils.writeToFile(FileUtils.createFile(dir, name), text);
	}

	/**
	 * Returns the text of dir/name, or null when there is no such file.
	 */
	public String readCacheFile(String dir, String name) {
		File file = new File(dir, name);
		if (!file.exists()) {
			return null;
		}
		return FileUtils.readFile(file);
	}

	/**
	 * Deletes the files in dir.
	 */
	public void clearCache(String dir) {
		FileUtils.deleteDirFiles(dir);
	}

	public void setPicCache(byte[] data, String dir, String name) {
		// Creates the directory first so the save has somewhere to write. An IOException is only
		// printed.
		FileUtils.createDir(dir);
		try {
			FileUtils.savePicToFile(data, new File(dir, name).getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the picture to dir/name and returns that path.
	 */
	public String saveDrawableToSdcard(byte[] data, String dir, String name) {
		setPicCache(data, dir, name);
		// The returned path is built the same way as the one setPicCache writes to.
		return new File(dir, name).getPath();
	}
}
