// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Which tax orgs an accounting org entrusts: the seed records of bastax_orgrelation (accountorg, taxorg, isdefault, enable). */
public class OrgRelationDataServiceHelper {
    private static List<DynamicObject> relations(long accountOrgId, boolean enableOnly) {
        List<DynamicObject> found = Store.find("bastax_orgrelation", new QFilter[]{new QFilter("accountorg", "=", accountOrgId)});
        found.removeIf(r -> enableOnly && "0".equals(r.getString("enable")));
        return found;
    }

    /** The tax org ids the accounting org entrusts (maybe none); fails for an unknown org. */
    public static TaxResult<List<Long>> getTaxcOrgIdByAccountingOrgId(long accountOrgId) {
        if (Store.load("bos_org", accountOrgId) == null) {
            return TaxResult.fail("no org " + accountOrgId);
        }
        List<Long> ids = new ArrayList<>();
        relations(accountOrgId, true).forEach(r -> ids.add(r.getLong("taxorg")));
        return new TaxResult<>(ids);
    }

    /** {"data": [{"orgId": tax org id, "isDefault": boolean}, ...], "orgId": [tax org id, ...]} */
    public static Map<String, Object> getOrgRelationAccountToTax(long accountOrgId, boolean enableOnly) {
        List<HashMap<String, Object>> data = new ArrayList<>();
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject r : relations(accountOrgId, enableOnly)) {
            HashMap<String, Object> row = new HashMap<>();
            row.put("orgId", r.getLong("taxorg"));
            row.put("isDefault", r.getBoolean("isdefault"));
            data.add(row);
            orgIds.add(r.getLong("taxorg"));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("orgId", orgIds);
        return result;
    }
}
