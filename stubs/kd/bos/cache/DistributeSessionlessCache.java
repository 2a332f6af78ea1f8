/*
 * Stand-in for the platform's cluster-wide cache: one in-memory instance per region, in which a
 * value is gone once its timeout has passed.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {

    private static final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    /**
     * Value and expiry time in milliseconds, by key.
     */
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    public static DistributeSessionlessCache getInstance(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public void put(String key, Object value, int timeout, TimeUnit unit) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + unit.toMillis(timeout)});
    }

    public Object get(String key) {
        Object[] entry = values.get(key);
        return entry == null || (long) entry[1] <= System.currentTimeMillis() ? null : entry[0];
    }
}
