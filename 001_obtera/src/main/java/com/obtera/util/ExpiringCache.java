package com.obtera.util;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache of objects of any kind. Objects are added to the cache using the
 * generic method put(). An optional timer is used to check for objects in the
 * cache that have not been accessed in a long time. If such objects are found,
 * they are removed from the cache.
 *
 *
 * @param <K> Type Key
 * @param <V> Type Value
 */
public class ExpiringCache<K, V> {
        
    /**
     * Bound passed to each new map, so a reload keeps the same capacity.
     */
    private int maxSize;

    // Object time to live in milliseconds
    private long itemTTL;
    
    // Cache time to live in milliseconds
    private long cacheTTL;
    
    private long lastLoaded;
    
    private Map<Object, CacheObject> cacheMap;
    
    /**
     * An object to be stored in the cache.
     */
    private class CacheObject {
    
        public long lastAccessed = System.currentTimeMillis();
    
        public V value;
    
        protected CacheObject(V value) {
            this.value = value;
        }
        
        @Override
        public String toString() {
            return value.toString();
        }
    }

    /**
     * No timer thread is started, so entries never expire by age.
     */
    public ExpiringCache(final int maxSize) {
        this(maxSize, 0, 0, 0);
    }

    /**
     * itemTTL is in seconds; the timer checks every second.
     */
    public ExpiringCache(final int maxSize, final int itemTTL) {
        this(maxSize, itemTTL, 0, 1);
    }

    public ExpiringCache(final int maxSize, final int itemTTL, final int cacheTTL) {
        this(maxSize, itemTTL, cacheTTL, 1);
    }

    /**
     * TTL arguments and timerInterval are seconds, converted to milliseconds below, e.g. itemTTL
     * 60 becomes 60000. The timer thread starts only when timerInterval and at least one TTL are
     * positive.
     */
    public ExpiringCache(final int maxSize, final int itemTTL, final int cacheTTL, final int timerInterval) {
        this.maxSize = maxSize;
        cacheMap = new LRUCache<Object, CacheObject>(maxSize);
        lastLoaded = System.currentTimeMillis();    
        // load() runs here, before any subclass constructor body and before the TTL fields are
        // set.
        load();
        
        if (timerInterval > 0 && (itemTTL > 0 || cacheTTL > 0)) {
            this.itemTTL = itemTTL * 1000;
            final long cTTL = cacheTTL * 1000;
            this.cacheTTL = cTTL;
            final long tick = timerInterval * 1000;
    
            // The timer holds the cache only weakly and ends once the cache is discarded.
            final WeakReference<ExpiringCache<K, V>> ref = new WeakReference<>(this);
            Thread thread = new Thread(() -> {
                    while (true) {
                        // An interrupt only shortens the sleep, and the daemon flag keeps the
                        // loop from holding the JVM open.
                        try {
                            Thread.sleep(tick);
                        } catch (InterruptedException ex) {
                        }
                        ExpiringCache<K, V> cache = ref.get();
                        if (cache == null) {
                            return;
                        }
                        // A due whole-cache reload takes precedence, so per-item cleanup is
                        // skipped on that tick.
                        if (cTTL > 0 && ((System.currentTimeMillis() - cache.lastLoaded) > cTTL)) {
                            cache.reload();
                        } else if (itemTTL > 0) {
                            cache.cleanup();
                        }
                        cache = null;
                    }
            });
    
            // Make it a daemon thread.
            thread.setDaemon(true);

            //start timer
            thread.start();
        }
    }
    
    public synchronized void put(K key, V value) {
        cacheMap.put(key, new CacheObject(value));
    }
    
    /**
     * Returns null both for a missing key and for a stored null value. A hit refreshes the item's
     * age.
     */
    public synchronized V get(final K key) {
        CacheObject cacheObject = cacheMap.get(key);

        if (cacheObject == null) {
            return null;
        } else {
            cacheObject.lastAccessed = System.currentTimeMillis();
            return cacheObject.value;
        }
    }
    
    public synchronized void remove(final K key) {
        cacheMap.remove(key);
    }
    
    public synchronized int size() {
        return cacheMap.size();
    }
    
    /**
     * Drops entries not read or written for longer than itemTTL milliseconds.
     */
    public synchronized void cleanup() {
        final long now = System.currentTimeMillis();
        Iterator<Map.Entry<Object, CacheObject>> itr = cacheMap.entrySet().iterator();
        CacheObject cacheObject = null;
        while (itr.hasNext()) {
            cacheObject = itr.next().getValue();
            if (cacheObject != null) {
                if ((now - cacheObject.lastAccessed) > itemTTL) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Swaps in an empty map before load(), so load() fills the new map; callers block on the lock
     * until it finishes.
     */
    public synchronized void reload() {
        this.cacheMap = new LRUCache<>(maxSize);
        load();
        lastLoaded = System.currentTimeMillis();
    }

    public int load(){
        // override this
        return 0;
    }

    @Override
    public String toString(){
        StringBuilder buf = new StringBuilder();
        buf.append(cacheMap.size());
        buf.append(": ");
        buf.append(Arrays.toString(cacheMap.entrySet().toArray()));
        return buf.toString();
    }
}
