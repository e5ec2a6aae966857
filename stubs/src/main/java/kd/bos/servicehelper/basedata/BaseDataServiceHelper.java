// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Base data control: an org's scope is the records it created (createorg) and those no org created. */
public class BaseDataServiceHelper {
    /** An org's base accounting info from its bd_accountingsys_base record: baseCurrencyID; empty when it has none. */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        List<DynamicObject> found = Store.find("bd_accountingsys_base", new QFilter("org", "=", orgId).toArray());
        if (!found.isEmpty()) {
            info.put("baseCurrencyID", found.get(0).getLong("basecurrency"));
        }
        return info;
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
    }
}
