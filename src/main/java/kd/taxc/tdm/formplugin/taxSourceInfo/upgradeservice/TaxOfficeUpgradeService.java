/*
 * Fills in the tax office of tax-source rows as a pre-SQL upgrade step. For each of the three
 * tables, update reads every row's org id and FID and groups the row ids by org. It then looks up
 * each org's ftaxoffice in t_tctb_tax_main and writes it into ftaxauthoritydyo, but only on rows
 * where that field is still 0. beforeExecuteSqlWithResult runs update and puts its message into
 * the upgrade log.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.tdm.common.util.DBUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 税源数据税务机关字段迁移
 */
public class TaxOfficeUpgradeService implements IUpgradeService {
	private static final Log LOGGER = LogFactory.getLog(TaxOfficeUpgradeService.class);

	/**
	 * Maps each table name to "orgColumn,FID". The first part of the split is used as the key for
	 * the org id in each row of the result.
	 */
	private static final Map<String, String> targetEntities2Fields = new HashMap<String, String>() {
		{
			put("t_tdm_tds_basic_info", "FORGID,FID");
			put("t_tdm_house_rental_info", "FORG,FID");
			put("t_tdm_fcs_basic_info", "FORG,FID");
		}
	};

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// Success is set before update runs, and update catches every exception. So a failed
		// migration shows only as the exception text in the log.
		result.setSuccess(true);
		String msg = update();
		result.setLog(ResManager.loadKDString(msg, "TaxOfficeUpgradeService_0", "TaxOfficeUpgradeService_0"));
		return result;
	}
	
	public static String update() {
		try {
			for (Map.Entry<String, String> entry : targetEntities2Fields.entrySet()) {
				String sql = " SELECT " + entry.getValue() + " FROM " + entry.getKey();
				List<Map<String, Object>> datas = DBUtils.query(sql);
				Map<Long, List<Long>> orgId2RowIds = new HashMap<Long, List<Long>>();
				if (null != datas) {
					for (Map<String, Object> data : datas) {
						// A null org value fails at longValue. The catch below turns that into the
						// returned message, and the tables after it are not processed.
						Long orgId = ((BigDecimal) data.get(entry.getValue().split(",")[0])).longValue();
						// getOrDefault hands back a fresh list for a new org, so the put below is
						// what stores it. For example, rows (org 5, id 11) and (org 5, id 12) give
						// {5=[11,12]}.
						List<Long> rowIds = orgId2RowIds.getOrDefault(orgId, new ArrayList<Long>());
						// 税源数据主键
						rowIds.add(((BigDecimal) data.get("FID")).longValue());
						orgId2RowIds.put(orgId, rowIds);
					}
					// An empty table is skipped, so the IN list below is never empty.
					if (orgId2RowIds.size() == 0) {
						continue;
					}
					List<Map<String, Object>> taxInfoMainDatas = DBUtils.query(
							" SELECT forgid,ftaxoffice From t_tctb_tax_main WHERE forgid IN (" + StringUtils.join(orgId2RowIds.keySet().toArray(), ",") + ")");
					for (Map<String, Object> taxInfoMainData : taxInfoMainDatas) {
						List<Long> orgRowIds = orgId2RowIds.get(((BigDecimal) taxInfoMainData.get("FORGID")).longValue());
						// The ftaxauthoritydyo=0 condition keeps a rerun from overwriting values
						// already filled. For example, office 900 with ids [11,12] yields SET
						// ftaxauthoritydyo='900' ... fid IN ('11','12').
						String updateSql = " UPDATE " + entry.getKey() + " SET ftaxauthoritydyo='" + taxInfoMainData.get("FTAXOFFICE") + "' WHERE ftaxauthoritydyo=0 and fid IN ('"+ StringUtils.join(orgRowIds.toArray(), "','") +"')";
						DBUtils.execute(updateSql);
					}
				}
			}
			return ResManager.loadKDString("更新税源数据税务机关数据成功。", "TaxOfficeUpgradeService_1", "taxc-tdm-formplugin");
		} catch (Exception e) {
			return e.getLocalizedMessage();
		}
	}
}
