/*
 * Maps each FileTypes value to a directory under the SettingsFacade storage root. It names cached
 * files by encoding their numeric id, and it measures the total size of the cache.
 */
package ru.zalvolio.okmusic.util;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class StorageHelper
{
	private StorageHelper()
	{
	}

	/**
	 * Until this runs with a storage path set, the map stays empty. getCacheDir and getFileById
	 * then return null, and getTotalSize returns 0.
	 */
	public static void prepareStorageHelper()
	{
		for (FileTypes type : FileTypes.values())
		{
			final File storagePath = SettingsFacade.getStoragePath();
			if (storagePath != null)
			{
				// Creates one subdirectory per type, named MUSIC and PICTURE.
				File root = new File(storagePath.getAbsolutePath() + File.separator + type.name());
				root.mkdirs();
				typeRootMap.put(type, root);
			}
		}
	}

	public static File getCacheDir(FileTypes type)
	{
		return typeRootMap.get(type);
	}

	public static long getTotalSize()
	{
		final File music = getCacheDir(FileTypes.MUSIC);
		final File picture = getCacheDir(FileTypes.PICTURE);

		long size = 0;

		if (music != null)
		{
			// sizeOfDirectory counts files in nested folders as well.
			size += FileUtils.sizeOfDirectory(music);
		}
		if (picture != null)
		{
			size += FileUtils.sizeOfDirectory(picture);
		}
		return size;
	}

	public static File getFileById(long id, File dir)
	{
		if (dir == null)
		{
			return null;
		}
		return new File(dir, makeFileNameById(id));
	}

	public static File getFileById(long id, FileTypes type)
	{
		return getFileById(id, getCacheDir(type));
	}


	public enum FileTypes
	{
		MUSIC, PICTURE
	}

	private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final long BASE = ALPHABET.length();

	// Encodes the id in base-62, least significant digit first
	public static String makeFileNameById(long songId)
	{
		StringBuilder sb = new StringBuilder();
		while (songId != 0)
		{
			// For example, 62 gives a and then b, so "ab", and 63 gives "bb".
			sb.append(ALPHABET.charAt((int) (songId % BASE)));
			songId = songId / BASE;
		}
		return sb.toString();
	}

	private static final Map<FileTypes, File> typeRootMap;

	static
	{
		typeRootMap = new EnumMap<>(FileTypes.class);
	}
}
