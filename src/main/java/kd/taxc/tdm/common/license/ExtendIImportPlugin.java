/*
 * Base import plugin that checks each row before it is imported, asking whether the row's org
 * holds the licence of getLicenseApp. When it does not, the plugin logs the licence message and
 * skips the row.
 */
package kd.taxc.tdm.common.license;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.helper.LicenseCheckServiceHelper;

/**
 * 引入插件基类：行组织未启用税务云许可时，该行不引入
 */
public class ExtendIImportPlugin implements IImportPlugin {

	protected String getLicenseApp() {
		return "tcret";
	}

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		Long orgId = getOrgId(data.get("org"));
		if (LicenseCheckServiceHelper.check(orgId, null, getLicenseApp())) {
			importlogs.add(new ImportLogger.ImportLog(LicenseCheckServiceHelper.getMessage(orgId, getLicenseApp())));
			return false;
		}
		return true;
	}

	/**
	 * The org arrives as a map and its id is used when present; otherwise it is looked up in
	 * bos_org by number. A non-map value or an unknown number gives null.
	 */
	private static Long getOrgId(Object org) {
		if (!(org instanceof Map)) {
			return null;
		}
		Map<?, ?> json = (Map<?, ?>) org;
		if (json.get("id") != null) {
			return Long.valueOf(String.valueOf(json.get("id")));
		}
		DynamicObject found = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", String.valueOf(json.get("number")))});
		return found == null ? null : found.getLong("id");
	}
}
