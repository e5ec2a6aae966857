/*
 * Looks up one application parameter for the app found by number, for the organization of the
 * current request, from the parameter cache.
 */
package kd.taxc.tdm.formplugin.utils;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 系统参数
 */
@SdkDeprecated
public class SystemParamUtils {
	
	public static Object getAppParameter(String appNumber, String paramKey) {
		
		// The org comes from the current request context, so results differ between organizations.
		long orgId = RequestContext.get().getOrgId();
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
		String appId = appInfo.getId();
		AppParam appParam = new AppParam();
		appParam.setAppId(appId);
		appParam.setOrgId(orgId);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, paramKey);
	}

}
