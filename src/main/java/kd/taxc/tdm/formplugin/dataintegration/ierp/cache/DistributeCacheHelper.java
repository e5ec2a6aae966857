/*
 * Returns a distributed sessionless cache whose region name joins the current account id, "_tdm_"
 * and the sync region name, so each account gets a separate sync-data region.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

public class DistributeCacheHelper {
	
	  private static final String SYNC_DATA_CACHE_REGION = "sync_data_cache_region";
	

	    public static DistributeSessionlessCache getDistributeSessionlessCache() {
	        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(RequestContext.get().getAccountId() + "_tdm_" + SYNC_DATA_CACHE_REGION);
	    }

}
