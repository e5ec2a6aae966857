/*
 * Reads report models and their templates from the consolidation entities and returns them as
 * insertion-ordered maps sorted by number, so callers get a stable order. getTemplates expects
 * model numbers such as the keys that getModels returns.
 */
package kd.taxc.tdm.common.helper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合并报表系统的体系与模板
 */
public class BIReportServiceHelper {

	private static final String BCM_MODEL = "bcm_model";
	private static final String BCM_TEMPLATE = "bcm_templateentity";

	/**
	 * The report models by number, each a map of its "name" and "reporttype".
	 */
	public static Map<String, Object> getModels() {
		Map<String, Object> models = new LinkedHashMap<>();
		for (DynamicObject model : QueryServiceHelper.query(BCM_MODEL, "number,name,reporttype", null, "number asc")) {
			Map<String, String> value = new HashMap<>(2);
			value.put("name", model.getString("name"));
			value.put("reporttype", model.getString("reporttype"));
			models.put(model.getString("number"), value);
		}
		return models;
	}

	/**
	 * The templates of the given models: model number to a map of template number to name.
	 */
	public static Map<String, Object> getTemplates(List<String> modelNumbers) {
		Map<String, Object> templates = new LinkedHashMap<>();
		QFilter filter = new QFilter("model.number", "in", modelNumbers);
		for (DynamicObject tmpl : QueryServiceHelper.query(BCM_TEMPLATE, "number,name,model.number", new QFilter[] {filter}, "number asc")) {
			// Templates are grouped under their model number: the first template of a model
			// creates its inner map and later ones are appended, so a model with no template gets
			// no key at all. The outer map is typed Object, which is why the inner map is cast
			// back.
			Map<String, String> modelTemplates = (Map<String, String>) templates.computeIfAbsent(tmpl.getString("model.number"), k -> new LinkedHashMap<String, String>());
			modelTemplates.put(tmpl.getString("number"), tmpl.getString("name"));
		}
		return templates;
	}
}
