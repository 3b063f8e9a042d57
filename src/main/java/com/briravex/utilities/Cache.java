/*
 * Keeps values per key and fills misses through an OnLoad callback. With a positive lifetime in
 * milliseconds, get reloads entries it loaded once they are older than that; values stored with
 * put never expire. Every public method is synchronized on the cache instance, so the loader in
 * get runs while that lock is held.
 */
package com.briravex.utilities;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Cache {
	public interface OnLoad {
		public abstract Object onLoad(Context context, Object key);
	}
	
	private class Element {
		public long expiration;
		public Object object;
		
		Element(Object object) {
			this.update(object, true);
		}
		
		Element(Object object, boolean expires) {
			this.update(object, expires);
		}
		
		public void update(Object object, boolean expires) {
			// Long.MAX_VALUE marks a non-expiring entry; with a lifetime of 60000 at time T,
			// expiration is T+60000.
			expiration = expires ? System.currentTimeMillis() + iLifeTime : Long.MAX_VALUE;
			this.object = object;
		}
	}
	
	private final long iLifeTime;
	private final Map<Object, Element> iElements;
	
	/**
	 * A zero lifetime turns off expiry checks in get, so loaded values stay until removed or
	 * cleared.
	 */
	public Cache() {
		iLifeTime = 0;
		iElements = new HashMap<Object, Element>();
	}
	
	public Cache(long life_time) {
		iLifeTime = life_time;
		iElements = new HashMap<Object, Element>();
	}
	
	/**
	 * A null from the loader is cached like any other value, since the map then holds a non-null
	 * Element. An expired entry is refreshed in place and gets a new lifetime.
	 */
	public synchronized Object get(Context context, Object key, OnLoad listener) {
		Element element = iElements.get(key);
		if (element == null) {
			Object object = listener.onLoad(context, key);
			iElements.put(key, new Element(object));
			return object;
		} else if ((iLifeTime > 0) && (element.expiration < System.currentTimeMillis())) {
			Object object = listener.onLoad(context, key);
			element.update(object, true);
			return object;
		}
		return element.object;
	}
	
	/**
	 * With overwrite false, an existing value wins and is returned; otherwise the given value is
	 * stored without expiry, even over an entry that get loaded.
	 */
	@SuppressWarnings("UnusedReturnValue")
	public synchronized Object put(Object key, Object object, boolean overwrite) {
		Element element = iElements.get(key);
		if ((element != null) && (! overwrite)) object = element.object;
		else if (element != null) element.update(object, false);
		else iElements.put(key, new Element(object, false));
		return object;
	}
	
	public synchronized void remove(Object key) {
		iElements.remove(key);
	}
	
	public synchronized void clear() {
		iElements.clear();
	}
}
