/*
 * Checks each imported ownership-transfer row before it is stored, keyed on qszydxyj, which names
 * either the land basic-info entity or the house basic-info entity. If synumber is present, its
 * number is copied into the row's "number" field and looked up in that entity, and a failed lookup
 * appends a log. Next, the second-level object, third-level object and transfer mode codes must
 * each fall within the set allowed for that entity. Every mismatch appends its own log entry
 * quoting the offending value. Rows whose qszydxyj names neither entity skip these checks, and the
 * return value is left to the parent plugin.
 */
package kd.taxc.tdm.formplugin.qssy;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.taxc.tdm.business.taxsource.TaxsoureceImportServiceHelper;
import kd.taxc.tdm.common.license.ExtendIImportPlugin;

public class QiShuiSYDataImportPlugin extends ExtendIImportPlugin {
    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        JSONObject synumber = (JSONObject) data.get("synumber");
        String qszydxyj = (String) data.get("qszydxyj");
        if (null != synumber) {
            // The number is copied before the existence check, so the row carries it even when the
            // lookup fails.
            data.put("number", synumber.getString("number"));
            // The lookup result only leads to a log when qszydxyj is one of the two entities
            // tested below.
            boolean exist = TaxsoureceImportServiceHelper.isExistTaxsourceByNumber(synumber.getString("number"), qszydxyj);
            if ("tdm_tds_basic_info".equals(qszydxyj) && !exist) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("“税源编号”下“土地编号=%s”引入不成功。可能的原因是：1、土地编号不正确；2、不符合基础资料字段查询条件。",
                        "QiShuiSYDataImportPlugin_0", "taxc-tdm-formplugin"), synumber.getString("number"))));
            } else if ("tdm_fcs_basic_info".equals(qszydxyj) && !exist) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("“税源编号”下“房产编号=%s”引入不成功。可能的原因是：1、房产编号不正确；2、不符合基础资料字段查询条件。",
                        "QiShuiSYDataImportPlugin_1", "taxc-tdm-formplugin"), synumber.getString("number"))));
            }
        }
        String qszydxej = (String) data.get("qszydxej");
        String qszydxsj = (String) data.get("qszydxsj");
        String qszyfs = (String) data.get("qszyfs");
        // For land, the allowed codes are gytd or jttd for the second level, only wu for the third
        // level, and tucr, tdcs, tdzu or tdhh for the mode. For example, a land row with second
        // level "zlf" and third level "zf" gets two log entries, "zlf：…" and "zf：…".
        if ("tdm_tds_basic_info".equals(qszydxyj)) {
            // The three checks are independent, so a single row can collect up to three mismatch
            // logs in addition to the lookup log.
            if (!("gytd".equals(qszydxej) || "jttd".equals(qszydxej))) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s：权属转移对象（二级）与权属转移对象（一级）不匹配，请修改。",
                        "QiShuiSYDataImportPlugin_3", "taxc-tdm-formplugin"), qszydxej)));
            }
            if (!"wu".equals(qszydxsj)) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s：权属转移对象（三级）与权属转移对象（一级）不匹配，请修改。",
                        "QiShuiSYDataImportPlugin_4", "taxc-tdm-formplugin"), qszydxsj)));
            }
            if (!("tucr".equals(qszyfs) || "tdcs".equals(qszyfs) || "tdzu".equals(qszyfs) || "tdhh".equals(qszyfs))) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s：权属转移转移方式与权属转移对象（一级）不匹配，请修改。",
                        "QiShuiSYDataImportPlugin_5", "taxc-tdm-formplugin"), qszyfs)));
            }
        } else if ("tdm_fcs_basic_info".equals(qszydxyj)) {
            if (!("zlf".equals(qszydxej) || "clf".equals(qszydxej))) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s：权属转移对象（二级）与权属转移对象（一级）不匹配，请修改。",
                        "QiShuiSYDataImportPlugin_3", "taxc-tdm-formplugin"), qszydxej)));
            }
            if (!("zf".equals(qszydxsj) || "fzf".equals(qszydxsj))) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s：权属转移对象（三级）与权属转移对象（一级）不匹配，请修改。",
                        "QiShuiSYDataImportPlugin_4", "taxc-tdm-formplugin"), qszydxsj)));
            }
            if (!("fwmm".equals(qszyfs) || "fwzy".equals(qszyfs) || "fwhh".equals(qszyfs))) {
                importlogs.add(new ImportLog(String.format(ResManager.loadKDString("%s：权属转移转移方式与权属转移对象（一级）不匹配，请修改。",
                        "QiShuiSYDataImportPlugin_5", "taxc-tdm-formplugin"), qszyfs)));
            }
        }
        return super.beforeImportData(data, option, importlogs);
    }
}
