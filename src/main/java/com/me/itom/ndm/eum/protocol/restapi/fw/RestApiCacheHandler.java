/*
 * Keeps values in memory under keys built from an array of parts plus the calling thread's id,
 * each entry with its own expiry time. A single shared instance comes from getInstance, and its
 * constructor starts one background thread that sweeps out expired entries on a fixed interval.
 * Lookups through get and containsKey also drop an expired or absent entry when they reach it, so
 * callers never receive a stale value between sweeps.
 */
package com.me.itom.ndm.eum.protocol.restapi.fw;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class RestApiCacheHandler<K, V> {

    /**
     * Callers on any thread and the cleanup thread all use this map, so it must stay a concurrent
     * map.
     */
    private final Map<K, CacheEntry<V>> cache = new ConcurrentHashMap<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static RestApiCacheHandler<?, ?> instance;

    private RestApiCacheHandler(int cleanupIntervalMins) {
        // The first sweep runs one interval after construction and then every interval after that;
        // with the 5 passed by getInstance, sweeps run at 5, 10, 15 minutes and so on.
        scheduler.scheduleAtFixedRate(this::cleanUp, cleanupIntervalMins, cleanupIntervalMins, TimeUnit.MINUTES);
    }

    // Thread-safe singleton getInstance method
    @SuppressWarnings("unchecked")
    public synchronized static <K, V> RestApiCacheHandler<K, V> getInstance() {
        if (instance == null) {
            instance = new RestApiCacheHandler<>(5);
        }
        return (RestApiCacheHandler<K, V>) instance; // Cast to the correct type
    }

    public void put(K[] key, V value, int expirationMinutes) {
        // Expiry is absolute: a put at 10:00 with 30 minutes expires after 10:30, and with 0 the
        // entry expires as soon as the clock moves past the put.
        Instant expirationTime = Instant.now().plus(expirationMinutes, ChronoUnit.MINUTES);
        cache.put(getKey(key), new CacheEntry<>(value, expirationTime));
    }

    public V get(K[] key) {
        CacheEntry<V> cacheEntry = cache.get(getKey(key));
        if (cacheEntry == null || cacheEntry.isExpired()) {
            cache.remove(getKey(key));
            return null;
        }
        return cacheEntry.getValue();
    }

    public boolean containsKey(K[] key) {
        CacheEntry<V> cacheEntry = cache.get(getKey(key));
        if (cacheEntry == null || cacheEntry.isExpired()) {
            cache.remove(getKey(key));
            return false;
        }
        return true;
    }

    public void removeCacheForCurrentThread() {
        String threadPrefix = "Thread-" + Thread.currentThread().getId() + "-";
        // The trailing dash stops thread 1 from clearing thread 12's keys, because "Thread-12-x"
        // does not start with "Thread-1-".
        cache.keySet().removeIf(key -> key.toString().startsWith(threadPrefix));
    }

    private void cleanUp() {
        Instant now = Instant.now();
        cache.entrySet().removeIf(entry -> entry.getValue().isExpired(now));
    }

    // Keys are scoped to the calling thread via a "Thread-<id>-" prefix
    @SuppressWarnings("unchecked")
    private K getKey(K[] keys) {
        // Example: thread 12 with parts {"dev", 5} gives "Thread-12-dev-5", and a null array gives
        // "Thread-12-". The same parts used on different threads therefore never share an entry.
        String prefix = "Thread-" + Thread.currentThread().getId() + "-";
        String joinedKey = prefix + (keys != null
                ? Arrays.stream(keys)
                .map(String::valueOf)
                .collect(Collectors.joining("-"))
                : "");
        return (K) joinedKey; // Cast to the correct type
    }

    private static class CacheEntry<V> {
        private final V value;
        private final Instant expirationTime;

        CacheEntry(V value, Instant expirationTime) {
            this.value = value;
            this.expirationTime = expirationTime;
        }

        V getValue() {
            return value;
        }

        boolean isExpired() {
            return isExpired(Instant.now());
        }

        boolean isExpired(Instant currentTime) {
            // The check is strictly after, so an entry is still valid at its exact expiry instant.
            return currentTime.isAfter(expirationTime);
        }

        @Override
        public String toString() {
            return "CacheEntry{value='" + value + "', expirationTime='" + expirationTime + "'}";
        }
    }
}
