package kd.fi.cas.util;

import kd.bos.cache.DistributeSessionlessCache;

public class FiCacheHelper {

    /**
     * The platform's cluster-wide cache of the region; the same region gives the same cache.
     */
    public static DistributeSessionlessCache getSessionlessCacheInstance(String region) {
        return DistributeSessionlessCache.getInstance(region);
    }
}
