/*
 * During import, narrows lookups of the basedata field keyed "balance" that matched more than one
 * record. It reloads a single record filtered by the item's own org and search value, then
 * replaces the match list with that record's id, or with an empty list when nothing matches. Other
 * fields, and lists with at most one match, pass through unchanged.
 */
package kd.taxc.tdm.formplugin.voucherdata;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class VoucherDataImport extends AbstractBillPlugIn {
    private static final String BALANCE = "balance";

    /**
     * 查询引入基础资料事件：科目balance 按编码查到多条时，额外添加同一组织下的查询条件
     */
    @Override
    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
        Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
        for (Map.Entry<BasedataItem, List<Object>> baseDataItemListEntry : searchResult.entrySet()) {
            BasedataItem basedataItem = baseDataItemListEntry.getKey();
            // Only the "balance" field is narrowed; every other basedata item keeps the
            // framework's result.
            if (BALANCE.equals(basedataItem.getFieldKey())) {
                // Null or single-element lists are skipped, so the extra query runs only when a
                // number is ambiguous.
                if (baseDataItemListEntry.getValue() != null && baseDataItemListEntry.getValue().size() > 1) {
                    QFilter orgFilter = new QFilter("org", "=", basedataItem.getOrgId());
                    QFilter numberFilter = new QFilter("number", "=", basedataItem.getSearchValue());
                    DynamicObject balance = BusinessDataServiceHelper.loadSingle(basedataItem.getEntityNumber(), "id", new QFilter[]{orgFilter, numberFilter});
                    if (balance != null) {
                        // Setting the value through the map entry replaces the candidate list the
                        // framework goes on to use for this item.
                        baseDataItemListEntry.setValue(Collections.singletonList(balance.get("id")));
                    } else {
                        // An empty list leaves no candidate, so an ambiguous number with no match
                        // in the item's org resolves to nothing.
                        baseDataItemListEntry.setValue(Collections.emptyList());
                    }
                }
            }
        }
    }


}
