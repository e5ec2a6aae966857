/*
 * Drives the asset tax card form, which holds an asset's accounting depreciation values next to
 * its tax depreciation values. Pickers are narrowed along the chain accounting org → tax org → tax
 * system → tax area, and changing a field clears the fields that depend on it. Changing the
 * period, accounting org or asset reloads the accounting values from the asset master and the
 * matching account depreciation record. The tax base and tax residual value are then taken either
 * from last month's card or from those accounting values. The four operations in ops are refused
 * until the card is saved; after a successful operation, handlers recompute or reset the book-tax
 * difference fields or call the depreciation services, then refresh the view.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.assettaxcard.AssetTaxCardService;
import kd.taxc.tdm.business.depreciation.AutoGenerateAssetCardService;

/**
 * Registers itself as the picker listener in registerListener, so every picker on the form goes
 * through beforeF7Select, which works out which field is being picked from the property name.
 */
public class AssetCardPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Operation keys; beforeDoOperation blocks these four on unsaved cards, and afterDoOperation
     * compares the executed key against them to choose a follow-up handler.
     */
    public static final String IDENTIFYGENERALPOLICY = "identifygeneralpolicy"; //判定一般政策
    public static final String CALCDEPRECIATION = "calcdepreciation"; //生成折旧
    public static final String CONFIRMDEPRECIATION = "confirmdepreciation"; //确认折旧
    public static final String POLICY = "policy"; //按政策生成
    /**
     * Model property keys, used both with getValue/setValue and to match the property name carried
     * by picker and change events.
     */
    private String ACCOUNTORG = "accountorg";//核算组织
    private String TAXORG = "taxorg";//税务组织
    private String ASSETDATA = "assetdata";//资产
    private String ASSETSVALUE = "assetsvalue";//会计计提原值
    private String TAXBASE = "taxbase";//税务原值
    private String TAXATIONSYS = "taxationsys";//税收制度
    private String TAXAREA = "taxarea";
    private String TAXASSETCLASS = "taxassetclass";//税务资产类别
    private String QUICKTAXASSETCLASS = "quicktaxassetclass";//加速折旧资产类别
    private String ACCDEPRECIATIONMETHOD = "accdepreciationmethod";//会计计提方法
    private String TAXDEPRECIATION = "taxdepreciation"; //税务折旧方法
    private String ACCAMORTIZATIONPERIODS = "accamortizationperiods";//会计摊销期间数（月）
    private String TAXAMORTIZATIONPERIODS = "taxamortizationperiods";//税务摊销期间数（月）
    private String POLICYCONFIRMATION = "policyconfirmation";//按政策确认
    private String CANCELPOLICYCONFIRMATION = "cancelpolicyconfirmation";//取消政策确认

    /**
     * One service instance per plugin instance; reach it through getAssetTaxCardService so a
     * subclass can substitute its own.
     */
    private AssetTaxCardService assetTaxCardService = new AssetTaxCardService();

    /**
     * Used by the depreciation and confirmation branches of afterDoOperation instead of the field,
     * so an override takes effect there.
     */
    protected AssetTaxCardService getAssetTaxCardService() {
        return assetTaxCardService;
    }


    @Override
    public void registerListener(EventObject e) {
        // Each of these seven controls must exist on the form, because addBeforeF7SelectListener
        // is called on every lookup result.
        BasedataEdit accountorgEdit = this.getView().getControl(ACCOUNTORG);
        BasedataEdit assetdataEdit = this.getView().getControl(ASSETDATA);
        BasedataEdit taxorgEdit = this.getView().getControl(TAXORG);
        BasedataEdit taxationsysEdit = this.getView().getControl(TAXATIONSYS);
        BasedataEdit taxareaEdit = this.getView().getControl(TAXAREA);
        BasedataEdit taxassetclassEdit=this.getView().getControl(TAXASSETCLASS);
        BasedataEdit quicktaxassetclassEdit=this.getView().getControl(QUICKTAXASSETCLASS);
        taxassetclassEdit.addBeforeF7SelectListener(this);
        quicktaxassetclassEdit.addBeforeF7SelectListener(this);
        accountorgEdit.addBeforeF7SelectListener(this);
        assetdataEdit.addBeforeF7SelectListener(this);
        taxorgEdit.addBeforeF7SelectListener(this);
        taxationsysEdit.addBeforeF7SelectListener(this);
        taxareaEdit.addBeforeF7SelectListener(this);
        // The same four keys are registered for both toolbar item clicks and plain control clicks,
        // so a toolbar item or a button with any of these keys reaches this plugin.
        this.addItemClickListeners("policyconfirmationbtn","cancelpolicyconfirmation",POLICYCONFIRMATION,CANCELPOLICYCONFIRMATION);
        this.addClickListeners("policyconfirmationbtn","cancelpolicyconfirmation",POLICYCONFIRMATION,CANCELPOLICYCONFIRMATION);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller may pass the accounting org as SELECT_ORG_ID; String.valueOf then parseLong
        // accepts either a numeric or a string parameter, and a non-numeric value throws
        // NumberFormatException.
        Object accountorg = this.getView().getFormShowParameter().getCustomParam("SELECT_ORG_ID");
        if (Objects.nonNull(accountorg)) {
            this.getModel().setValue(ACCOUNTORG, Long.parseLong(String.valueOf(accountorg)));
        }

        // Goes back from the first day of the current month by one month, so any day in March
        // yields the first day of February as the default period.
        Date date = DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()), -1);
        // 默认系统当前会计期间的前一个会计期间
        this.getModel().setValue("accountingperiod", date);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The identifygeneralpolicy control is shown only when the tax accounting book equals
        // "ybzj"; propertyChanged repeats this check so the control stays correct after load and
        // after edits.
        String taxaccountingbook = (String) getModel().getValue("taxaccountingbook");
        getView().setVisible( "ybzj".equals(taxaccountingbook),new String[]{"identifygeneralpolicy"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The branches are independent ifs on the property name; every branch that needs a
        // prerequisite cancels the picker with a notification when that prerequisite is empty.
        String name = evt.getProperty().getName();
        if (TAXORG.equals(name)) {
            Object accountOrg = this.getModel().getValue(ACCOUNTORG);

            if (Objects.isNull(accountOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入核算组织。", "AssetCardPlugin_0", "taxc-tdm-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Tax org choices are limited to enabled orgs whose ids the relation helper returns
            // for this accounting org; a failed call or an empty list cancels the picker instead
            // of showing an unfiltered list.
            long accountOrgId = ((DynamicObject) accountOrg).getLong("id");
            TaxResult<List<Long>> taxcOrgIdByAccountingOrgIds = OrgRelationDataServiceHelper.getTaxcOrgIdByAccountingOrgId(accountOrgId);
            List<Long> ids = taxcOrgIdByAccountingOrgIds.getData();
            if (!taxcOrgIdByAccountingOrgIds.isSuccess() || CollectionUtils.isEmpty(ids)) {
                this.getView().showErrorNotification(ResManager.loadKDString("不存在委托的税务组织。", "AssetCardPlugin_3", "taxc-tdm-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("id", "in", ids);
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }

        if (ASSETDATA.equals(name)) {
            Object accountOrg = this.getModel().getValue(ACCOUNTORG);
            if (Objects.isNull(accountOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入核算组织。", "AssetCardPlugin_0", "taxc-tdm-formplugin"));
                evt.setCancel(true);
                return;
            }
            // Assets are limited to enabled records whose taxorg field equals the selected
            // accounting org id.
            long accountOrgId = ((DynamicObject) accountOrg).getLong("id");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("taxorg", "=", accountOrgId);
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }


        if (TAXATIONSYS.equals(name)) {
            Object taxOrg = this.getModel().getValue(TAXORG);
            if (Objects.isNull(taxOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "AssetCardPlugin_1", "taxc-tdm-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The tax system picker shows only enabled tax systems listed on the tax org's
            // configuration rows, as returned by getTaxationsysIdsByOrgId.
            long taxOrgId = ((DynamicObject) taxOrg).getLong("id");
            getTaxationsysIdsByOrgId(taxOrgId);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("id", "in", getTaxationsysIdsByOrgId(taxOrgId));
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }

        // Tax area needs both a tax system and a tax org; the tax system is checked first, so with
        // both empty only the tax system message appears.
        if (TAXAREA.equals(name)) {
            Object taxationsys = this.getModel().getValue(TAXATIONSYS);
            if (Objects.isNull(taxationsys)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收制度。", "AssetCardPlugin_2", "taxc-tdm-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            Object taxOrg = this.getModel().getValue(TAXORG);
            if (Objects.isNull(taxOrg)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "AssetCardPlugin_1", "taxc-tdm-formplugin",new Object[0]));
                evt.setCancel(true);
                return;
            }
            long taxOrgId = ((DynamicObject) taxOrg).getLong("id");
            long taxationsysId = ((DynamicObject) taxationsys).getLong("id");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter accountOrgFilter = new QFilter("id", "in", getTaxareIdsByTaxationsysIdAndOrgId(taxOrgId, taxationsysId));
            evt.setCustomQFilters(Arrays.asList(enableFilter, accountOrgFilter));
        }

        // These two pickers are filtered by a fixed depreciationclass value and do not depend on
        // any other field on the form.
        if (TAXASSETCLASS.equals(name)) {
            QFilter depreciationclassFilter = new QFilter("depreciationclass", "=", "ybzj");
            evt.setCustomQFilters(Collections.singletonList(depreciationclassFilter));
        }

        if (QUICKTAXASSETCLASS.equals(name)) {
            QFilter depreciationclassFilter = new QFilter("depreciationclass", "=", "jszj");
            evt.setCustomQFilters(Collections.singletonList(depreciationclassFilter));
        }


    }

    /**
     * 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read; that entry's new value is the one used
        // by the accounting org and tax asset class branches below.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Rule for deriving the tax org: prefer the related entry flagged isDefault, otherwise the
        // first related entry, otherwise the accounting org itself when no relation exists. For
        // example, [{orgId 10, isDefault false}, {orgId 20, isDefault true}] gives 20, and the
        // same list without a default gives 10.
        if (ACCOUNTORG.equals(name)) {
            if (newValue == null) {
                this.getModel().setValue(TAXORG, null);
            } else {
                long accountOrgId = ((DynamicObject) newValue).getLong("id");
                //获取核算组织对应的税务组织
                Map<String, Object> orgRelationAccountToTax = OrgRelationDataServiceHelper.getOrgRelationAccountToTax(accountOrgId, true);
                List<HashMap<String, Object>> orglist = (List<HashMap<String, Object>>) orgRelationAccountToTax.get("data");
                Long taxOrgId = null;

                if (!CollectionUtils.isEmpty(orglist)) {
                    // The cast unboxes isDefault, so each returned map must hold a Boolean under
                    // that key.
                    Optional<HashMap<String, Object>> first = orglist.stream().filter(o -> (boolean) o.get("isDefault")).findFirst();
                    if (first.isPresent()) {
                        HashMap<String, Object> orgObj = first.get();
                        taxOrgId = (Long) orgObj.get("orgId");
                    } else {
                        taxOrgId = (Long) orglist.get(0).get("orgId");
                    }
                } else {
                    taxOrgId = accountOrgId;
                }

                // The derived org is written only when the helper confirms it is a taxpayer main
                // record; otherwise the tax org keeps whatever value it already had.
                TaxResult<Boolean> taxcMainByOrgIdAndIsTaxpayer = TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(taxOrgId);
                if (taxcMainByOrgIdAndIsTaxpayer.isSuccess() && taxcMainByOrgIdAndIsTaxpayer.getData()) {
                    this.getModel().setValue(TAXORG, taxOrgId);
                }

            }
            // The asset is cleared on every accounting org change, because the asset picker
            // filters by the accounting org.
            this.getModel().setValue(ASSETDATA, null);
        }
        // Any of these three fields can change the matching asset master and depreciation record,
        // so the accounting and tax values are recomputed.
        if ("accountingperiod".equals(name) || ACCOUNTORG.equals(name) || ASSETDATA.equals(name)) {
            setValueOfDepreciationOrAssetData();
        }

        // Clears downstream fields so tax system and tax area never stay set to values the
        // narrowed pickers would no longer offer.
        if (TAXORG.equals(name)) {
            this.getModel().setValue(TAXATIONSYS, null);
            this.getModel().setValue(TAXAREA, null);
        }

        if (TAXATIONSYS.equals(name)) {
            this.getModel().setValue(TAXAREA, null);
        }
        if (TAXASSETCLASS.equals(name)){
            // Copies zjtxsd from the chosen tax asset class, or an empty string when the class is
            // cleared.
            String zjtxsd = Optional.ofNullable((DynamicObject) newValue)
                    .map(s -> s.getString("zjtxsd"))
                    .orElseGet(() -> "");
            this.getModel().setValue("zjtxsd", zjtxsd);
        }

        if ("taxaccountingbook".equals(name)) {
            String taxaccountingbook = (String) getModel().getValue("taxaccountingbook");
            getView().setVisible( "ybzj".equals(taxaccountingbook),new String[]{"identifygeneralpolicy"});
        }

    }

    //获取会计折旧及会计计提原值
    private void setValueOfDepreciationOrAssetData() {
        // All three header values are required; if any is missing, the else branch clears the five
        // accounting fields, while taxbase and taxresidualvalue keep their values.
        DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
        Date accountingperiod = (Date) this.getModel().getValue("accountingperiod");
        DynamicObject assetdata = (DynamicObject) this.getModel().getValue("assetdata");

        if (accountingperiod != null && accountorg != null && assetdata != null) {
            long assetId = assetdata.getLong("id");
            // The asset master supplies asset class and the fallback accounting values; if the
            // asset id is no longer found, the same five fields are cleared.
            DynamicObject fullAssetData = QueryServiceHelper.queryOne("tdm_asset_data", "id,assetcode,assetclass,assetsvalue," +
                            "accdepreciationmethod,accamortizationperiods,accresidualvalue",
                    new QFilter[]{
                            new QFilter("id", "=", assetId)
                    });

            if (fullAssetData == null) {
                this.getModel().setValue("assetclass", null);
                this.getModel().setValue("assetsvalue", null);
                this.getModel().setValue("accdepreciationmethod", null);
                this.getModel().setValue("accamortizationperiods", null);
                this.getModel().setValue("accresidualvalue", null);
                return;
            }

            long accountOrgId = accountorg.getLong("id");
            String assetcode = fullAssetData.getString("assetcode");

            QFilter orgFilter = new QFilter("org", "=", accountOrgId);
            QFilter periodFilter = new QFilter("accountingperiod", "=", accountingperiod);
            QFilter assetcodeFilter = new QFilter("assetcode", "=", assetcode);
            // The account depreciation record is matched by org, period and asset code; when it is
            // absent, the zero, empty and 0 defaults below make every value fall back to the asset
            // master.
            DynamicObject depreciationEntry = QueryServiceHelper.queryOne("tdm_account_depreciation", "org,accountingperiod,assetcode,assetorivalue,amortizationmethod," +
                            "amortizationperiods,residualvalue",
                    new QFilter[]{orgFilter, periodFilter, assetcodeFilter});
            //会计计提源值
            BigDecimal assetorivalue = depreciationEntry != null ? depreciationEntry.getBigDecimal("assetorivalue") : BigDecimal.ZERO;
            //会计折旧方法
            String amortizationmethod = depreciationEntry != null ? depreciationEntry.getString("amortizationmethod") : "";
            //会计摊销期间
            int amortizationperiods = depreciationEntry != null ? depreciationEntry.getInt("amortizationperiods") : 0;
            //会计折旧残值
            BigDecimal residualvalue = depreciationEntry != null ? depreciationEntry.getBigDecimal("residualvalue") : BigDecimal.ZERO;

            this.getModel().setValue("assetclass", fullAssetData.get("assetclass"));

            // A depreciation record value is used only when it is greater than zero, otherwise the
            // master value, with null treated as zero; record 1200 with master 1000 gives 1200,
            // and record 0 with master 1000 gives 1000.
            BigDecimal assetsvalue = assetorivalue.compareTo(BigDecimal.ZERO) > 0 ? assetorivalue : Optional.ofNullable(fullAssetData.getBigDecimal("assetsvalue"))
                    .orElse(BigDecimal.ZERO);
            this.getModel().setValue("assetsvalue", assetsvalue);

            // Method and periods follow the same preference: a non-blank record method, and record
            // periods greater than zero.
            String accdepreciationmethod = StringUtil.isNotBlank(amortizationmethod) ? amortizationmethod : fullAssetData.getString("accdepreciationmethod");
            this.getModel().setValue("accdepreciationmethod", accdepreciationmethod);

            int accamortizationperiods = amortizationperiods > 0 ? amortizationperiods : fullAssetData.getInt("accamortizationperiods");
            this.getModel().setValue("accamortizationperiods", accamortizationperiods);

            BigDecimal accresidualvalue =  residualvalue.compareTo(BigDecimal.ZERO) > 0 ? residualvalue : Optional.ofNullable(fullAssetData.getBigDecimal("accresidualvalue"))
                    .orElse(BigDecimal.ZERO);
            this.getModel().setValue("accresidualvalue", accresidualvalue);

            // Looks up last month's card for the same accounting org and asset, restricted to the
            // taxaccountingbook value "ybzj".
            Date lastPeriod = DateUtils.addMonth(accountingperiod, -1);
            DynamicObject lastCardObj = QueryServiceHelper.queryOne("tdm_asset_taxc_card",
                    "accountorg,assetdata,accountingperiod,taxbase,taxresidualvalue,booktaxdifferenttype",
                    new QFilter[]{new QFilter("accountorg", "=", accountOrgId),
                            new QFilter("assetdata", "=", assetId),
                            new QFilter("accountingperiod", "=", lastPeriod),
                            new QFilter("taxaccountingbook", "=", "ybzj")});
            if (lastCardObj != null) {
                String booktaxdifferenttype = Optional.ofNullable(lastCardObj.getString("booktaxdifferenttype")).orElse("");
                // policyConfirmationHandle writes "0," into the type when the original values
                // differ, so this test is true when last month's card recorded an original-value
                // difference.
                boolean inheritFromLastCard = booktaxdifferenttype.contains("0");
                BigDecimal lastTaxbase = Optional.ofNullable(lastCardObj.getBigDecimal("taxbase"))
                        .orElse(BigDecimal.ZERO);

                // Inherits the previous tax base when that difference was recorded or the current
                // accounting value is zero; for example, last type "0,2," with taxbase 900 and
                // assetsvalue 1000 gives 900, while last type "," gives 1000.
                BigDecimal taxbase = (inheritFromLastCard || assetsvalue.compareTo(BigDecimal.ZERO) ==0) ? lastTaxbase : assetsvalue;
                this.getModel().setValue("taxbase", taxbase);

                BigDecimal lastTaxresidualvalue = Optional.ofNullable(lastCardObj.getBigDecimal("taxresidualvalue"))
                        .orElse(BigDecimal.ZERO);
                // The residual value uses the same rule, but its zero test looks at the accounting
                // residual value rather than the original value.
                BigDecimal taxresidualvalue =  (inheritFromLastCard || accresidualvalue.compareTo(BigDecimal.ZERO)==0) ? lastTaxresidualvalue : accresidualvalue ;
                this.getModel().setValue("taxresidualvalue", taxresidualvalue);
            } else {
                // With no previous card, the tax values start equal to the accounting values.
                this.getModel().setValue("taxbase", assetsvalue);
                this.getModel().setValue("taxresidualvalue", accresidualvalue);
            }

        } else {
            this.getModel().setValue("assetclass", null);
            this.getModel().setValue("assetsvalue", null);
            this.getModel().setValue("accdepreciationmethod", null);
            this.getModel().setValue("accamortizationperiods", null);
            this.getModel().setValue("accresidualvalue", null);
        }
    }


    /**
     * Loads the tax org record that has a row for this tax system, picks that row and returns the
     * ids in its multi-select tax area list; the list is empty when no row matches.
     */
    private List<Long> getTaxareIdsByTaxationsysIdAndOrgId(long taxOrgId, long taxationsysId) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle("bastax_taxorg", new QFilter[]{new QFilter("org", "=", taxOrgId), new QFilter("entryentity.entry_taxationsys", "=", taxationsysId)});

        Optional<DynamicObject> taxationsys = object.getDynamicObjectCollection("entryentity").stream().filter(e -> e.getDynamicObject("entry_taxationsys").getLong("id") == taxationsysId).findFirst();
        return taxationsys.map(dynamicObject -> dynamicObject.getDynamicObjectCollection("entry_taxarea").stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList())).orElseGet(ArrayList::new);
    }


    /**
     * Queries the entry field directly, so one result row is returned per configuration row; a tax
     * system listed twice appears twice, which does not change the IN filter.
     */
    private List<Long> getTaxationsysIdsByOrgId(long taxOrgId) {
        DynamicObjectCollection query = QueryServiceHelper.query("bastax_taxorg", "entryentity.entry_taxationsys as taxationsys", new QFilter[]{new QFilter("org", "=", taxOrgId)});
        return query.stream().map(e -> e.getLong("taxationsys")).collect(Collectors.toList());
    }

    /**
     * 操作之前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The four guarded operations are refused on a card that is still new or has unsaved
        // edits, because their follow-up handlers work from the stored card, its id and the
        // result's pk ids.
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        boolean dataChanged = this.getModel().getDataChanged();
        ArrayList<String> ops = Lists.newArrayList(IDENTIFYGENERALPOLICY, CALCDEPRECIATION, CONFIRMDEPRECIATION, POLICY);
        if (ops.contains(operateKey)) {
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (status.equals(OperationStatus.ADDNEW) || dataChanged) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "AssetCardPlugin_4", "taxc-tdm-formplugin",new Object[0]));
            }
        }
    }

    /**
     * 操作执行之后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // A missing operation result counts as failure, so none of the follow-up branches run.
        Boolean isSuccess = Optional.ofNullable(args.getOperationResult()).map(s -> s.isSuccess()).orElseGet(() -> false);

        //按政策生成
        if (isSuccess && POLICY.equals(operateKey)) {
            policyConfirmationHandle();
            this.getView().invokeOperation("refresh");
        }
        //按政策生成取消
        if (isSuccess && "cancelpolicy".equals(operateKey)) {
            cancelPolicyconfirmationhandle();
            this.getView().invokeOperation("refresh");
        }
        //判定一般政策
        if (isSuccess && IDENTIFYGENERALPOLICY.equals(operateKey)) {
            Object id = this.getModel().getValue("id");
            ArrayList<Object> ids = Lists.newArrayList(id);
            // Sends only the current card id; the count given to getGeneralOperationResult is one
            // plus the number of error messages, so two errors give 3, and errorMsgList must be
            // present in the returned map.
            Map<String, Object> validateMap = AutoGenerateAssetCardService.identifyGeneralPolicy(ids);
            List<String> errorMsgList = (List<String>) validateMap.get("errorMsgList");
            OperationResult operateResult = AutoGenerateAssetCardService.getGeneralOperationResult(ids.size() + errorMsgList.size(), validateMap);
            if (operateResult.isSuccess()) {
                this.getView().showSuccessNotification(operateResult.getMessage());
            } else {
                this.getView().showOperationResult(operateResult);
            }
            this.getView().invokeOperation("refresh");
        }
        //生成折旧
        if (isSuccess && CALCDEPRECIATION.equals(operateKey)) {
            // Only the pk ids the operation reported as successful are passed to the service; the
            // refresh runs even when that list is empty.
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            if (EmptyCheckUtils.isNotEmpty(pkIds)) {
                OperationResult operateResult = getAssetTaxCardService().calcdepreciation(pkIds);
                if (operateResult.isSuccess()) {
                    this.getView().showSuccessNotification(operateResult.getMessage());
                } else {
                    this.getView().showOperationResult(operateResult);
                }
            }
            this.getView().invokeOperation("refresh");

        }
        //确认折旧
        if (isSuccess && CONFIRMDEPRECIATION.equals(operateKey)) {
            // Unlike the depreciation branch, the refresh here runs only when at least one pk id
            // succeeded.
            List<Object> pkIds = args.getOperationResult().getSuccessPkIds();
            if (EmptyCheckUtils.isNotEmpty(pkIds)) {
                OperationResult operateResult = getAssetTaxCardService().confirmdepreciation(pkIds);
                if (operateResult.isSuccess()) {
                    this.getView().showSuccessNotification(operateResult.getMessage());
                } else {
                    this.getView().showOperationResult(operateResult);
                }
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Compares the accounting and tax original value, depreciation method and period count. The
     * value comparison uses compareTo, so 100.0 and 100.00 count as equal; the method is compared
     * by the tax depreciation record's name, and a missing tax method counts as an empty name.
     */
    private void policyConfirmationHandle() {
        BigDecimal assetsvalue = (BigDecimal) this.getModel().getValue(ASSETSVALUE);
        BigDecimal taxbase = (BigDecimal) this.getModel().getValue(TAXBASE);

        String accdepreciationmethod = (String) this.getModel().getValue(ACCDEPRECIATIONMETHOD);
        DynamicObject taxdepreciation = (DynamicObject) this.getModel().getValue(TAXDEPRECIATION);
        String taxdepreciationName ="";
        taxdepreciationName =taxdepreciation == null ? taxdepreciationName : taxdepreciation.getString("name");

        int accamortizationperiods = (int) this.getModel().getValue(ACCAMORTIZATIONPERIODS);
        int taxamortizationperiods = (int) this.getModel().getValue(TAXAMORTIZATIONPERIODS);

        // booktaxdifferent becomes "0" only when all three comparisons match; otherwise it becomes
        // "1".
        if (assetsvalue.compareTo(taxbase) == 0 && taxdepreciationName.equals(accdepreciationmethod) && accamortizationperiods == taxamortizationperiods) {
            this.getModel().setValue("booktaxdifferent", "0");
        } else {
            this.getModel().setValue("booktaxdifferent", "1");
        }

        // 差异类型：0 原值不同，1 摊销期间不同，2 折旧方法不同
        String booktaxdifferenttype = ",";
        if (assetsvalue.compareTo(taxbase) != 0) {
            booktaxdifferenttype = "0,";
        }
        if (accamortizationperiods != taxamortizationperiods) {
            booktaxdifferenttype += "1,";
        }
        if (!taxdepreciationName.equals(accdepreciationmethod)) {
            booktaxdifferenttype += "2,";
        }
        this.getModel().setValue("booktaxdifferenttype", booktaxdifferenttype);
        Object id = this.getModel().getValue("id");
        // Only the two difference fields are copied onto the freshly loaded stored card and saved,
        // so any other model values are not written here.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "tdm_asset_taxc_card");
        object.set("booktaxdifferenttype", this.getModel().getValue("booktaxdifferenttype"));
        object.set("booktaxdifferent", this.getModel().getValue("booktaxdifferent"));
        SaveServiceHelper.save(new DynamicObject[]{object});

        // Marks the model clean so the setValue calls above are not treated as pending edits.
        this.getModel().setDataChanged(false);
    }


    /**
     * Sets the same values on the stored card and on the form model, clearing the difference
     * fields and zeroing the tax depreciation periods and amounts, so the two agree without a
     * reload.
     */
    private void cancelPolicyconfirmationhandle() {
        Object id = this.getModel().getValue("id");
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "tdm_asset_taxc_card");
        object.set("booktaxdifferenttype", "");
        object.set("booktaxdifferent", "");
        object.set("depreciationstatus", "0"); // 未折旧
        object.set("taxdepreciatedperiods", 0);
        object.set("taxsurplusdepperiods", 0);
        object.set("taxcurrentdepamount", BigDecimal.ZERO);
        object.set("taxthisyeardepamount", BigDecimal.ZERO);
        object.set("taxaccumulateddepamount", BigDecimal.ZERO);

        this.getModel().setValue("booktaxdifferenttype", "");
        this.getModel().setValue("booktaxdifferent", "");
        this.getModel().setValue("depreciationstatus", "0");// 未折旧
        this.getModel().setValue("taxdepreciatedperiods",0);
        this.getModel().setValue("taxsurplusdepperiods", 0);
        this.getModel().setValue("taxcurrentdepamount", BigDecimal.ZERO);
        this.getModel().setValue("taxthisyeardepamount", BigDecimal.ZERO);
        this.getModel().setValue("taxaccumulateddepamount", BigDecimal.ZERO);

        // Only the fields set above are written to the stored card; clearing the dirty flag
        // afterwards keeps the mirrored model values from counting as unsaved edits.
        SaveServiceHelper.save(new DynamicObject[]{object});
        this.getModel().setDataChanged(false);
    }

}
