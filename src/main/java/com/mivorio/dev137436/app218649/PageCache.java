package com.mivorio.dev137436.app218649;

/**
 * Entries are keyed by url, and getUrl maps a stored file path back to its url.
 */
public interface PageCache {
	// returns true, if content is cached
	boolean isCached(String url);
	
	// returns true, if content is expired
	boolean isExpired(String url);

	// get filepath of cached content
	String getFilePath(String url);

	// returns url for already stored content
	String getUrl(String filePath);
	
	// returns the type of a cached item
	CacheItem.CacheState getItemType(String url);
	
	// returns content ready for processing
	CacheItem getItem(String url);

	// store type of cached item
	void putItemType(String url, CacheItem.CacheState state);
	
	// get the base path of the storage for this cache
	String getStoragePath();

	// adds a listener to this cache
	void addListener(Listener l);

	// get cached int value
	int getInt(String url);

	// store int value to cache
	void putInt(String url, int value);
	
	/**
	 * Stores an int value together with the item type for the same url.
	 */
	void putIntWithType(String url, int value, CacheItem.CacheState state);
	
	// get cached String value
	String getString(String url);

	// store String to cache
	void putString(String url, String value);
	
	// store boolean to cache
	void putBoolean(String url, boolean value);
	
	/**
	 * Receives the url and state of each item as it is stored.
	 */
	static interface Listener {
		void onItemStored(String url, CacheItem.CacheState state);
	}
}
