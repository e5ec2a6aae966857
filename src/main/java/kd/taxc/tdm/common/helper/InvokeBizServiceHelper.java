package kd.taxc.tdm.common.helper;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 调用集成平台的服务流程
 */
public class InvokeBizServiceHelper {

	/**
	 * Runs the integration flow's method with the parameters and returns what the flow returns.
	 */
	public static Object invokeIscService(String method, String flowNumber, List<Object> params) {
		return DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", method, flowNumber, params);
	}
}
