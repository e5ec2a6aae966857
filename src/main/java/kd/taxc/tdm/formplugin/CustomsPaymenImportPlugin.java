/*
 * Checks and enriches each imported row before it is saved. beforeImportData rejects a row
 * (logging a message and returning false) when org, period or the special tax code is missing,
 * when the org number resolves to nothing, or when a "new" import repeats an existing special tax
 * code. Accepted rows get fixed source fields, a bill number copied from the special tax code, a
 * parsed period, a derived status, a default select result and at least one entry row.
 * getImportMainEntityType stores the entry name that beforeImportData then reads, so it has to run
 * for the form before rows arrive.
 */
package kd.taxc.tdm.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.formplugin.constant.InvoiceSubEntityMappingEnum;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

import org.apache.commons.collections.CollectionUtils;

public class CustomsPaymenImportPlugin implements IImportPlugin {

    /**
     * Caches org number to id for the life of this plugin instance; only successful lookups are
     * stored, so a missing org is queried again on every row that names it.
     */
    private Map<String, Long> orgMap = new HashMap<>();

    /**
     * Entry key inside each row, set by getImportMainEntityType; while null, the empty-entry
     * padding is skipped.
     */
    private String entryEntityName = null;

    @Override
    public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        if (data.get("org") == null) {
            importlogs.add(new ImportLog(ResManager.loadKDString("税务组织字段不能为空。", "CustomsPaymenImportPlugin_1", "taxc-tdm-formplugin", new Object[0])));
            return false;
        }
        if (data.get("period") == null) {
            importlogs.add(new ImportLog(ResManager.loadKDString("所属税期字段不能为空。", "CustomsPaymenImportPlugin_2", "taxc-tdm-formplugin", new Object[0])));
            return false;
        }
        // The org value is a map whose "number" key is used both as the cache key and in the
        // query.
        String orgNumber = (String) ((Map<String, Object>) data.get("org")).get("number");
        Long orgId = orgMap.get(orgNumber);
        if (orgId == null) {
            DynamicObjectCollection col = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("number", orgNumber));
            // A row is rejected when the query returns no record or the first record's id is 0.
            if (!CollectionUtils.isNotEmpty(col) || col.get(0).getLong("id") == 0L) {
                String msg = ResManager.loadKDString("税务组织数据不存在：组织“%s”。", "CustomsPaymenImportPlugin_3", "taxc-tdm-formplugin", new Object[0]);
                importlogs.add(new ImportLog(String.format(msg, orgNumber)));
                return false;
            }
            orgId = col.get(0).getLong("id");
            orgMap.put(orgNumber, orgId);
        }
        data.put("datasource", "income");
        data.put("sourcesystem", ResManager.loadKDString("苍穹", "CustomsPaymenImportPlugin_0", "taxc-tdm-formplugin", new Object[0]));
        // The code is compared as a string, so a numeric cell is accepted and becomes the same
        // text in billno.
        Object specialtaxcode = data.get("specialtaxcode");
        String specialtaxcodeStr = specialtaxcode == null ? null : String.valueOf(specialtaxcode);
        if (StringUtils.isEmpty(specialtaxcodeStr)) {
            importlogs.add(new ImportLog(ResManager.loadKDString("请填写“专用缴款书号码”。", "CustomsPaymenImportPlugin_5", "taxc-tdm-formplugin", new Object[0])));
            return false;
        } else {
            data.put("billno", specialtaxcodeStr);
        }
        // The duplicate lookup runs only for the "new" import type; rows imported with any other
        // type skip it.
        if ("new".equals(option.get("importtype"))) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tdm_customs_payment", "specialtaxcode", new QFilter[]{new QFilter("specialtaxcode", "=", specialtaxcode)});
            if (dynamicObject != null) {
                String msg = ResManager.loadKDString("专用缴款书号码“%s”重复。", "CustomsPaymenImportPlugin_4", "taxc-tdm-formplugin", new Object[0]);
                importlogs.add(new ImportLog(String.format(msg, dynamicObject.getString("specialtaxcode"))));
                return false;
            }
        }
        // The period arrives as a year-month string and is replaced by a Date before saving; the
        // earlier null check guarantees a value here.
        data.put("period", DateUtils.stringToDate((String) data.get("period"), "yyyy-MM"));
        // selectstatus "0" gives "not"; "1" with certstatus "0" gives "yes"; "1" with certstatus
        // "1" gives "yesverify"; any other combination leaves cometermstatus as imported.
        if (StringUtils.equals("0", (String)data.get("selectstatus"))) {
            data.put("cometermstatus", "not");
        } else if (StringUtils.equals("1", (String)data.get("selectstatus")) && StringUtils.equals("0", (String)data.get("certstatus"))) {
            data.put("cometermstatus", "yes");
        } else if (StringUtils.equals("1", (String)data.get("selectstatus")) && StringUtils.equals("1", (String)data.get("certstatus"))) {
            data.put("cometermstatus", "yesverify");
        }

        if (EmptyCheckUtils.isEmpty(data.get("selectresult"))) {
            data.put("selectresult", "0");
        }
        // When the mapped entry array is present but empty, one row with seq 1 is added, so a
        // header-only row still saves with a single entry line.
        if (StringUtils.isNotEmpty(entryEntityName)) {
            JSONArray entities = (JSONArray) data.get(entryEntityName);
            if (entities.size() == 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("seq", 1);
                entities.add(jsonObject);
                data.put(entryEntityName, entities);
            }
        }

        // Reached only when every check above passed; the row is handed on already modified.
        return IImportPlugin.super.beforeImportData(data, option, importlogs);
    }

    @Override
    public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return IImportPlugin.super.importData(data, option, importlogs);
    }

    @Override
    public BillEntityType getImportMainEntityType(String billFormId) {
        entryEntityName = null;
        // Looks up the entry entity mapped to this form id; beforeImportData reads the stored name
        // for every following row.
        entryEntityName = InvoiceSubEntityMappingEnum.getSubEntityNameByEntityName(billFormId);
        return IImportPlugin.super.getImportMainEntityType(billFormId);
    }
}
