/*
 * Holds the storage root in a static field. StorageHelper reads it, so it must be set before
 * StorageHelper.prepareStorageHelper runs.
 */
package ru.zalvolio.okmusic.util;

import java.io.File;

public class SettingsFacade
{
	public static File getStoragePath()
	{
		return storagePath;
	}

	public static void setStoragePath(File storagePath)
	{
		SettingsFacade.storagePath = storagePath;
		// A null argument is stored first and then throws NullPointerException here.
		Logger.d(storagePath.getAbsolutePath());
	}

	private static volatile File storagePath;
}
