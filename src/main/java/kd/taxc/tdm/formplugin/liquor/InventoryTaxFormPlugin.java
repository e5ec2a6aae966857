/*
 * Form plugin for an inventory tax bill that keeps the tax organization and currency in step with
 * the declaring org. It also clears the unit's number format when no unit is chosen, and stops
 * save, submit and audit when the org is not an available tax org. Both new-record creation and
 * org changes call changeOrg and then changeOrgCurray, which write taxorg and currency into the
 * model from service lookups.
 */
package kd.taxc.tdm.formplugin.liquor;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;

public class InventoryTaxFormPlugin extends AbstractFormPlugin {

    private static final String ORG_KEY = "org";//申报主体
    private static final String TAXORG_KEY = "taxorg";//纳税组织
    private static final String CURRENCY_KEY = "currency";//币种
    private static final String SAVE = "save";
    private static final String SUBMIT = "submit";
    private static final String AUDIT = "audit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // On a new bill the org may already hold a default; taxorg and currency are filled only
        // when it does.
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_KEY);
        if (org != null) {
            // 申报主体不为空时，带入纳税组织
            changeOrg(org);
            changeOrgCurray(org);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //单位未选择，不显示单位和精度
        DynamicObject unit = (DynamicObject) this.getModel().getValue("unitid");
        // With no unit, a number format is pushed onto unitid and the client is asked to update
        // the quantity format; when a unit is set nothing changes here.
        if (unit == null) {
            ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            Map<String, Object> info = new HashMap<>();
            info.put("pa", "1");
            info.put("ct", "");
            info.put("ps", 6);
            clientViewProxy.setNumFmtInfo("unitid", info);
            clientViewProxy.addAction("updateFmt", "quantity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Each change row is handled the same way; the org branch uses that row's new value, while
        // the unit branch reads the model's current unitid instead.
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            if (ORG_KEY.equals(propName)) {
                // 申报主体不为空时，带入纳税组织
                if (newValue != null) {
                    changeOrg(newValue);
                    changeOrgCurray(newValue);
                }
            } else if ("unitid".equals(propName)) {
                //单位未选择，不显示单位和精度
                DynamicObject unit = (DynamicObject) this.getModel().getValue("unitid");
                if (unit == null) {
                    ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
                    Map<String, Object> info = new HashMap<>();
                    info.put("pa", "1");
                    info.put("ct", "");
                    info.put("ps", 6);
                    // propName is always "unitid" in this branch, so this targets the same field
                    // as afterBindData.
                    clientViewProxy.setNumFmtInfo(propName, info);
                    clientViewProxy.addAction("updateFmt", "quantity");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String key = source.getOperateKey();
        if (SAVE.equals(key) || SUBMIT.equals(key) || AUDIT.equals(key)) {
            // Set for all three operation keys before the org check, so it is already set even
            // when the operation is then cancelled.
            source.getOption().setVariableValue("extendParam", "1");

            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG_KEY);
            if (org != null) {
                // A null org skips the check; otherwise a false result shows the error and cancels
                // the operation.
                if (!TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgId(org.getLong("id")).getData()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织不可用，无法执行当前操作。", "ExportDeclarationFormPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 切换纳税主体带出纳税组织
     */
    private void changeOrg(Object newValue) {
        DynamicObject org = (DynamicObject) newValue;
        // Assumes the org's primary key is a Long; a different key type would fail this cast.
        Long orgId = (Long) org.getPkValue();
        Long taxOrgId = FcsTdsTaxsourceServiceHelper.queryDefaultTaxOrgId(orgId);
        TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxOrgId);
        // taxorg is written only when the call succeeds and reports true; a failed or false lookup
        // leaves the previous taxorg in place.
        if (taxcMainByOrgId.isSuccess() && taxcMainByOrgId.getData()){
            this.getModel().setValue(TAXORG_KEY, taxOrgId);

        }
    }

    /**
     * 切换申报主体带出本位币
     */
    private void changeOrgCurray(Object newValue) {
        DynamicObject org = (DynamicObject) newValue;
        Long orgId = (Long) org.getPkValue();
        Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        // Null or empty accounting info leaves currency untouched; otherwise the baseCurrencyID
        // entry is written, which is null if that key is absent.
        if (map != null && map.size() != 0) {
            this.getModel().setValue(CURRENCY_KEY, map.get("baseCurrencyID"));
        }
    }


}
