/*
 * Reports whether external storage is mounted read-write; a read-only or absent medium counts as
 * not writable.
 */
package com.elrizo.BollywoodSongs2020;

import android.os.Environment;

/**
 * The state of the external storage that holds the audio cache.
 */
final class StorageUtils
{
	private StorageUtils()
	{
	}
	
	static boolean isStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}
}
