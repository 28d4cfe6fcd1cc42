/*
 * A new entry starts READY, uncached, with progress 0; empty() returns a fresh instance on every
 * call.
 */
package com.elrizo.BollywoodSongs2020;

/**
 * One entry of the audio cache map: the cached file's name, whether it is cached, its download
 * status and progress.
 */
public class CacheItem
{
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }
	
	String fileName = "";
	boolean cached;
	Status status = Status.READY;
	int progress;
	
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
