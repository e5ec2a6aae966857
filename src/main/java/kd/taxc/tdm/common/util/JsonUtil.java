/*
 * Adds toJson, which serializes any object to a JSON string with fastjson's default settings.
 */
package kd.taxc.tdm.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON 工具：在基础模块的 JSON 工具之上，补充本应用用到的方法
 */
public class JsonUtil extends kd.taxc.bdtaxr.common.util.json.JsonUtil {

	public static String toJson(Object obj) {
		return JSON.toJSONString(obj);
	}
}
