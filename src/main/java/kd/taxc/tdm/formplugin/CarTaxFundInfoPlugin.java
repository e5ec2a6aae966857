/*
 * Drives a bill form whose header holds an org, an accounting org and a tax authority, plus an
 * entry grid of start and end dates. When a new bill opens, afterCreateNewData fills the authority
 * from the org; when the form was opened with source "assetdata", it also prefills the asset
 * links, the number, the org derived from the accounting org, and possibly the accounting org
 * itself. beforeF7Select later reads the org and accountorg values set here to limit which assets
 * the assetdatas picker lists. beforeImportData maps an imported org number to a tax authority,
 * and propertyChanged snaps entry dates to year boundaries.
 */
package kd.taxc.tdm.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;

/*
 *
 * 车船税资金信息表
 *
 * */
public class CarTaxFundInfoPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on the assetdatas control is what makes beforeF7Select run when
        // that picker opens; without it the asset list is unfiltered.
        BasedataEdit assetdatas = this.getControl("assetdatas");
        assetdatas.addBeforeF7SelectListener(this);
    }


    public void afterCreateNewData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // The tax authority is looked up only when an org exists and no authority is set yet, so a
        // present value is not replaced here (only when the org is derived below).
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null && dataEntity.get("taxauthority") == null) {
            this.setTaxOfficeVal(org.getLong("id"));
        }
        // These custom params come from whoever opened the form; they are read on every new-data
        // event, and only the "assetdata" source triggers the prefill below.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String source = (String) params.get("source");// 从资产表新增
        // The casts are unchecked, so list elements of another type surface only when the values
        // are used.
        List<Long> assetids = (List<Long>) params.get("assetids");
        List<String> assetnumbers = (List<String>) params.get("assetnumbers");
        String accountorgId = (String) params.get("accountorg");
        if ("assetdata".equals(source)) {
            if (assetids != null) {
                this.getModel().setValue("assetdatas", assetids.toArray());

            }
            // The number is copied only when exactly one asset was passed; with two or more asset
            // numbers the field is left untouched.
            if (assetnumbers != null && assetnumbers.size() == 1) {
                this.getModel().setValue("number", assetnumbers.get(0));
            }
            if (accountorgId != null) {
                //根据核算组织获取对应税源组织
                Long taxOrgId = FcsTdsTaxsourceServiceHelper.queryDefaultTaxOrgId(Long.parseLong(accountorgId));
                // Setting org and then reading it back turns the raw id into the loaded object, so
                // the dimension check below sees the derived org rather than the one read at the
                // start. parseLong throws if the param is not numeric.
                this.getModel().setValue("org", taxOrgId);
                org = (DynamicObject) this.getModel().getValue("org");
                // Unlike the lookup at the top, this always overwrites taxauthority, clearing it
                // when the derived org has no main data.
                this.setTaxOfficeVal(taxOrgId);
            }
            // With no org, 0 is passed to the dimension check.
            Long orgId = org != null ? org.getLong("id") : 0;
            if (FcsTdsTaxsourceServiceHelper.isDimensionByAccountOrg(orgId, BaseTaxCategory.CCS)) {
                // When the param is absent, accountorg is set to 0 rather than left empty.
                this.getModel().setValue("accountorg", accountorgId != null ? Long.parseLong(accountorgId) : 0);
            }
            // Only the asset params are removed; source and accountorg stay in the params, so a
            // later new-data event on this view still derives the org but no longer relinks the
            // assets or resets the number.
            params.remove("assetids");
            params.remove("assetnumbers");
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs args) {
        // 根据组织编码导入主管税务机关字段
        Map<String, Object> sourceData = args.getSourceData();
        // Import source values arrive as JSON objects carrying a "number" key; the org is looked
        // up by that number.
        JSONObject org = (JSONObject) sourceData.get("org");
        if (org != null) {
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgNum(org.getString("number"));
            if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                // The authority is written as a reference with importprop "id", so the importer
                // resolves it by the id found here; when the lookup fails, sourceData is left as
                // it was.
                JSONObject taxoffice = new JSONObject();
                taxoffice.put("importprop", "id");
                taxoffice.put("id", result.getData().getLong("taxoffice.id"));
                sourceData.put("taxauthority", taxoffice);
            }
        }
    }

    /**
     * Sets taxauthority from the org's main tax data, or clears it when the query fails or returns
     * nothing, so an authority from a previously chosen org never lingers.
     */
    private void setTaxOfficeVal(Long orgid) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            this.getModel().setValue("taxauthority", result.getData().getLong("taxoffice.id"));
        } else {
            this.getModel().setValue("taxauthority", null);
        }
    }


    /**
     * Works on the entry grid's focus row, not on a row taken from the event, so it relies on the
     * changed cell being in the focused row. Snapping a date calls setValue, which fires this
     * handler again; the second time the value already equals the year boundary and the else
     * branch returns, ending the loop. For example, a start in mid-May becomes the first day of
     * that year, and an end in March becomes the last day of that year.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        EntryGrid entryentity = this.getControl("entryentity");
        // 获取当前焦点行
        int focusRow = entryentity.getEntryState().getFocusRow();
        if ("start".equals(name)) {
            Date jmstart = (Date) this.getModel().getValue("start", focusRow);
            if (jmstart != null && !jmstart.equals(DateUtils.getFirstDateOfYear(jmstart))) {
                this.getModel().setValue("start", DateUtils.getFirstDateOfYear(jmstart), focusRow);
            } else {
                return;
            }
        } else if ("end".equals(name)) {
            Date jmend = (Date) this.getModel().getValue("end", focusRow);
            if (jmend != null && !jmend.equals(DateUtils.getLastDateOfYear(jmend))) {
                this.getModel().setValue("end", DateUtils.getLastDateOfYear(jmend), focusRow);
            } else {
                return;
            }
        }
    }

    /**
     * Replaces the picker's filters with a freshly built list each time the assetdatas picker
     * opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if ("assetdatas".equals(evt.getProperty().getName())) {
            ListShowParameter formShowParameter = evt.getFormShowParameter();
            ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
            List<QFilter> qFilters = new ArrayList<>();
            // Every listing excludes assets whose status is "clean", requires enable = 1 and keeps
            // only the "carsource" source type.
            qFilters.add(new QFilter("assetstatus", "!=", "clean"));
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("sourcetype", "=", "carsource"));
            DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Long orgId = EmptyCheckUtils.isNotEmpty(org) ? org.getLong("id") : 0;
            // When this org is dimensioned by accounting org, assets must belong to the chosen
            // accounting org; without one the user is told to fill it in and the picker is
            // cancelled, even though the filters are still set below.
            if (FcsTdsTaxsourceServiceHelper.isDimensionByAccountOrg(orgId, BaseTaxCategory.CCS)) {
                if (EmptyCheckUtils.isNotEmpty(accountorg)) {
                    qFilters.add(new QFilter("taxorg", "=", accountorg.getLong("id")));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写核算组织。",
                            "FcsSourceInfoFormPlugin_16", "taxc-tdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            } else {
                // Otherwise the accounting orgs related to this org at the current moment are
                // fetched, and assets are limited to those orgs.
                Date now = new Date();
                List<Long> accountOrgs = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(orgId), now, now);
                qFilters.add(new QFilter("taxorg", "in", accountOrgs));
            }
            listFilterParameter.setQFilters(qFilters);
        }
    }
}
