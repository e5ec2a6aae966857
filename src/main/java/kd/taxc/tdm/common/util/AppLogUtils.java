package kd.taxc.tdm.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * 业务操作日志
 */
public class AppLogUtils {

	private static final String APP_ID = "tdm";

	/**
	 * Writes one entry of the app's operation log for the entity, by the current user and org.
	 */
	public static void addLog(String entityId, String opName, String opDescription) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setBizAppID(APP_ID);
		logInfo.setBizObjID(entityId);
		logInfo.setOpName(opName);
		logInfo.setOpDescription(opDescription);
		logInfo.setUserID(RequestContext.get().getCurrUserId());
		logInfo.setOrgID(RequestContext.get().getOrgId());
		logInfo.setOpTime(new Date());
		LogServiceHelper.addLog(logInfo);
	}
}
