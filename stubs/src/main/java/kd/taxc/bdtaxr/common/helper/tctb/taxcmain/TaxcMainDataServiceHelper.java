// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** The tax main records (tctb_tax_main) of orgs: usable when audited (status C) and enabled. */
public class TaxcMainDataServiceHelper {
    private static final String TAX_MAIN = "tctb_tax_main";

    private static List<DynamicObject> usable(QFilter filter) {
        return Store.find(TAX_MAIN, new QFilter[]{filter, new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")});
    }

    private static TaxResult<Boolean> result(boolean found) {
        TaxResult<Boolean> result = new TaxResult<>(found);
        result.setSuccess(found);
        return result;
    }

    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        boolean found = !usable(new QFilter("orgid", "=", orgId)).isEmpty();
        return result(found);
    }

    public static TaxResult<Boolean> isTaxcMainByOrgNum(String orgNumber) {
        boolean found = !usable(new QFilter("orgid.number", "=", orgNumber)).isEmpty();
        return result(found);
    }

    /** The org's usable tax main record (null data when it has none). */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> found = usable(new QFilter("orgid", "=", orgId));
        return new TaxResult<>(found.isEmpty() ? null : found.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgNums(List<String> orgNumbers) {
        return new TaxResult<>(usable(new QFilter("orgid.number", "in", orgNumbers)));
    }

    /** The tax offices of the orgs' tax main records. */
    public static TaxResult<List<Long>> queryTaxOfficeIdByOrgId(List<Long> orgIds) {
        List<Long> offices = new ArrayList<>();
        for (DynamicObject main : Store.find(TAX_MAIN, new QFilter[]{new QFilter("orgid", "in", orgIds)})) {
            if (main.getDynamicObject("taxoffice") != null) {
                offices.add(main.getLong("taxoffice"));
            }
        }
        return new TaxResult<>(offices);
    }

    /** Whether the org has a usable tax main record that is a taxpayer (istaxpayer, absent = yes). */
    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        return new TaxResult<>(usable(new QFilter("orgid", "=", orgId)).stream().anyMatch(m -> m.get("istaxpayer") == null || m.getBoolean("istaxpayer")));
    }

    /** The orgs with a usable tax main record. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject main : usable(null)) {
            ids.add(main.getLong("orgid"));
        }
        return new TaxResult<>(ids);
    }

    /** The org's tax main record whatever its status (null data when it has none): the callers check the status. */
    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        List<DynamicObject> found = Store.find(TAX_MAIN, new QFilter("orgid.number", "=", orgNumber).toArray());
        return new TaxResult<>(found.isEmpty() ? null : found.get(0));
    }

    /** Whether the org's tax main record has the environmental tax card enabled. */
    public static TaxResult<Boolean> isTaxcMainHjbhsEnableByOrgId(Long orgId) {
        return new TaxResult<>(!usable(new QFilter("orgid", "=", orgId).and("hjbhsentity.hjbhs_enable", "=", Boolean.TRUE)).isEmpty());
    }

    /** The orgs' tax main records with their environmental tax cards. */
    public static TaxResult<List<DynamicObject>> queryTaxcMainHjbhsByOrgId(List<Long> orgIds) {
        return new TaxResult<>(usable(new QFilter("orgid", "in", orgIds)));
    }
}
