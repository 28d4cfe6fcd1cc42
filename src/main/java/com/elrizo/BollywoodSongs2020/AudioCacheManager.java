/*
 * Holds only the callback type that AudioCacheMap.setStatus calls when an item's status actually
 * changes.
 */
package com.elrizo.BollywoodSongs2020;

/**
 * The audio cache that AudioCacheService keeps, and the listener for its status changes.
 */
public interface AudioCacheManager
{
	interface StatusListener
	{
		void onStatusChanged( String fileName, CacheItem.Status status );
	}
}
