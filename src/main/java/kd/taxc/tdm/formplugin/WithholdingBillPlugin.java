/*
 * Keeps a withholding bill's taxpayer organisation field, and the details copied from it, in step
 * with the organisations the user may use, and keeps the header total in step with the item rows.
 * A new bill defaults the org to the current org when it is a tax org and a taxpayer. Otherwise it
 * uses the first permitted, enabled taxpayer org, but only when the user lacks all-org permission.
 * The org lookup is limited through the same taxFilterCondition query. Each time an org is set,
 * setTaxInfo fills the taxpayer name, number and tax office. Editing actualpayment or deleting an
 * item row recomputes amount.
 */
package kd.taxc.tdm.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.common.util.TreeUtils;

/**
 * @Description 代扣代缴单据插件
 **/
public class WithholdingBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {
    private static final String BOS_ORG = "bos_org";
    private static final String TAXPAYERNAME = "taxpayername";
    private static final String TAXPAYERNUMBER = "taxpayernumber";
    /**
     * The withholding agent name and number fields are filled by setTaxInfo with the same values
     * as the taxpayer name and number.
     */
    private static final String TAXPAYERNAME_FWITH = "fwithholdingagentname";
    private static final String TAXPAYERNUMBER_FWITH = "fwithholdingagenttpn";
    private static final String TAXOFFICE = "officetax";
    private static final String TCTB_TAX_MAIN = "tctb_tax_main";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String ORG = "org";
    private static final String ACTUALPAYMENT = "actualpayment";
    private static final String AMOUNT = "amount";
    private static final String WITHHOLDINGITEMS = "withholdingitems";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners go on the org field only, so both F7 callbacks here fire for that field alone.
        BasedataEdit orgEdit = this.getControl(ORG);
        orgEdit.addBeforeF7SelectListener(this);
        orgEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> heightLimit=new HashMap<>();
        heightLimit.put("heightLimit",false);
        // The withholding items grid has its height limit turned off before the org is defaulted.
        this.getView().updateControlMetadata(WITHHOLDINGITEMS, heightLimit);
        long orgId = RequestContext.get().getOrgId();//获取当前用户组织id
        QFilter f = new QFilter("id", "=", orgId);
        // queryOne returns null when no bos_org row matches; index 0 is fistax, the only selected
        // column.
        DynamicObject istax = QueryServiceHelper.queryOne(BOS_ORG, "fistax", new QFilter[]{f});
        boolean istaxpayer = TaxcOrgDataServiceHelper.isTaxcOrgExistByOrgIdAndIsTaxpayer(orgId).getData();
        if (null != istax && istax.getBoolean(0) && istaxpayer) {  //当前组织是否为税务组织且为纳税人
            this.getModel().setValue(ORG, orgId);
            setTaxInfo(orgId);
        } else { //当前组织不是税务组织或不是纳税人则赋值第一个有权限的纳税人
            // The same permission item string is passed here and in beforeF7Select, so the default
            // and the lookup follow one permission set.
            HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs(this.getView(), "47156aff000000ac");
            boolean isAllPermOrgs = allPermOrgs.hasAllOrgPerm();
            // A user with permission on all orgs gets no default here, and org stays empty.
            if (!isAllPermOrgs) {//非全部组织权限
                QFilter f1 = taxOrgPermission(allPermOrgs);
                QFilter f2 = new QFilter("istaxpayer", "=", "1");
                DynamicObjectCollection taxOrgs = QueryServiceHelper.query(BASTAX_TAXORG, "id", new QFilter[]{f1, f2});
                // The first row of the query result becomes the default; with no rows, org and the
                // taxpayer fields stay unset.
                if(taxOrgs.size()!=0){//若存在有权限的纳税人则赋值第一个
                    orgId = taxOrgs.get(0).getLong(0);
                    this.getModel().setValue(ORG, orgId);
                    setTaxInfo(orgId);
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (ORG.equalsIgnoreCase(name)) {
            HasPermOrgResult allPermOrgs = PermissionUtils.getAllPermOrgs(this.getView(), "47156aff000000ac");
            boolean isAllPermOrgs = allPermOrgs.hasAllOrgPerm();
            if (!isAllPermOrgs) {//非全部组织权限
                QFilter f1 = taxOrgPermission(allPermOrgs);
                ListShowParameter showParameter = evt.getFormShowParameter();
                // The filter goes on both the tree and the list, so both panes of the lookup show
                // only enabled taxpayer orgs the user may use.
                showParameter.getTreeFilterParameter().getQFilters().add(f1);
                showParameter.getListFilterParameter().setFilter(f1);
            }else{
                // With all-org permission, the orgs come from the permission tree and are then
                // narrowed to enabled taxpayers; if that list is null or empty, no filter is added
                // at all.
                DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(allPermOrgs,true);
                if(null!=col && !col.isEmpty()){
                    List<Long> orgList = col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    //取得其中的纳税人税务组织
                    QFilter f1 = new QFilter("id", "in", orgList);
                    List<Long> orgIds=taxFilterCondition(f1);
                    QFilter f4 = new QFilter("id", "in", orgIds);
                    ListShowParameter showParameter = evt.getFormShowParameter();
                    showParameter.getTreeFilterParameter().getQFilters().add(f4);
                    showParameter.getListFilterParameter().setFilter(f4);
                }
            }
        }
    }
    /**
     * F7字段选择后
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The model already holds the chosen value at this point, so null means the user cleared
        // the org field.
        Object org = this.getModel().getValue(ORG);
        if (org == null) {//当纳税人字段清空时，清空关联信息
            this.getModel().setValue(TAXPAYERNAME, null);
            this.getModel().setValue(TAXPAYERNUMBER, null);
            this.getModel().setValue(TAXOFFICE, null);
            this.getModel().setValue(TAXPAYERNAME_FWITH, null);
            this.getModel().setValue(TAXPAYERNUMBER_FWITH, null);
        } else {
            // A typed input value is converted from its string form; without one, the key is taken
            // from the single selected list row.
            Object orgId = afterF7SelectEvent.getInputValue();
            if (orgId == null) {
                orgId = afterF7SelectEvent.getListSelectedRow().getPrimaryKeyValue();//选择单条数据
            } else {
                orgId = Long.valueOf(orgId.toString());
            }
            setTaxInfo((Long) orgId);
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName =e.getProperty().getName();
        // 实缴代扣代缴税额合计赋值
        if (StringUtils.equals(ACTUALPAYMENT, propertyName)) {
            calcAmountMethod();
        }
        super.propertyChanged(e);
    }
    /**
     * 监听删除事件
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        // Only deletions from the withholding items entry affect the total; other entries are
        // ignored.
        if (WITHHOLDINGITEMS.equals(entryName)) {
            calcAmountMethod();
        }
    }

    /**
     * 纳税主体权限设置
     */
    private QFilter taxOrgPermission(HasPermOrgResult allPermOrgs){
        // For example, permitted orgs [1, 2, 3] where only 2 is an enabled taxpayer give the
        // filter id in [2].
        List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
        QFilter f1 = new QFilter("id", "in", hasPermOrgs);
        List<Long>  orgIds=taxFilterCondition(f1);
        return new QFilter("id", "in", orgIds);
    }
    private List<Long> taxFilterCondition(QFilter f1){
        //查询符合条件且已启用的纳税人税务组织
        QFilter f2 = new QFilter("istaxpayer","=","1").and(f1);
        QFilter f3 = new QFilter("status","=","1").and(f2);
        DynamicObjectCollection hasPermOrgsCollection = QueryServiceHelper.query(BASTAX_TAXORG, "id", new QFilter[]{f3});
        return hasPermOrgsCollection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 监听代扣代缴明细实缴代扣代缴税额，汇总代扣代缴税额
     */
    private void calcAmountMethod() {
        EntryGrid entry = this.getControl(WITHHOLDINGITEMS);
        // getSum adds the actualpayment column over the entry rows, and summary refreshes the
        // grid's summary row. For example, rows of 100.00 and 50.50 write 150.50 into amount.
        BigDecimal sum = entry.getSum(ACTUALPAYMENT);
        entry.summary();
        this.getModel().setValue(AMOUNT, sum);
    };
    /**
     * 根据纳税主体设置相关信息
     */
    private void setTaxInfo(Long orgId){
        // f1 finds the tax org by its own id; f2 finds the tax main record through its taxorg
        // reference.
        QFilter f1 = new QFilter("id", "=", orgId);
        QFilter f2 = new QFilter("taxorg", "=", orgId);
        //纳税人名称、纳税人识别号
        DynamicObject taxpayerObject = QueryServiceHelper.queryOne(BASTAX_TAXORG, "taxpayer as taxpayername,unifiedsocialcode as taxpayernumber",new QFilter[]{f1});
        // When no tax org record is found, the taxpayer name and number fields keep whatever they
        // held before.
        if(null!=taxpayerObject){
            // Both values empty raises one notice and blanks all four fields. The two checks after
            // this one need the other value to be present, so they add no second notice in that
            // case.
            if(taxpayerObject.getString(TAXPAYERNAME).equals("")&&taxpayerObject.getString(TAXPAYERNUMBER).equals("")){
                this.getView().showErrorNotification(ResManager.loadKDString("请前往“基础设置>税务组织管理>税务组织信息”点击“编码”，在税务组织信息弹窗中维护纳税人名称和纳税人识别号。", "WithholdingBillPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                this.getModel().setValue(TAXPAYERNAME, "");
                this.getModel().setValue(TAXPAYERNUMBER, "");
                this.getModel().setValue(TAXPAYERNAME_FWITH, "");
                this.getModel().setValue(TAXPAYERNUMBER_FWITH, "");
            }else{
                this.getModel().setValue(TAXPAYERNAME, taxpayerObject.getString(TAXPAYERNAME));
                this.getModel().setValue(TAXPAYERNUMBER, taxpayerObject.getString(TAXPAYERNUMBER));
                this.getModel().setValue(TAXPAYERNAME_FWITH, taxpayerObject.getString(TAXPAYERNAME));
                this.getModel().setValue(TAXPAYERNUMBER_FWITH, taxpayerObject.getString(TAXPAYERNUMBER));
            }
            // Name empty but number present: for example, name "" and number "X" warns about the
            // name and blanks the taxpayer name, while the number keeps "X".
            if(taxpayerObject.getString(TAXPAYERNAME).equals("")&&!taxpayerObject.getString(TAXPAYERNUMBER).equals("")){
                this.getView().showErrorNotification(ResManager.loadKDString("请前往“基础设置>税务组织管理>税务组织信息”点击“编码”，在税务组织信息弹窗中维护纳税人名称。", "WithholdingBillPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                this.getModel().setValue(TAXPAYERNAME, "");
            }else{
                this.getModel().setValue(TAXPAYERNAME, taxpayerObject.getString(TAXPAYERNAME));
            }
            // This mirrors the name check: a missing number is reported and the taxpayer number is
            // blanked, while a present name is written again.
            if(!taxpayerObject.getString(TAXPAYERNAME).equals("")&&taxpayerObject.getString(TAXPAYERNUMBER).equals("")){
                this.getView().showErrorNotification(ResManager.loadKDString("请前往“基础设置>税务组织管理>税务组织信息”点击“编码”，在税务组织信息弹窗中维护纳税人识别号。", "WithholdingBillPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                this.getModel().setValue(TAXPAYERNUMBER, "");
            }else{
                this.getModel().setValue(TAXPAYERNUMBER, taxpayerObject.getString(TAXPAYERNUMBER));
            }
        }
        //主管税务机关
        DynamicObject taxofficeObject = QueryServiceHelper.queryOne(TCTB_TAX_MAIN, "taxoffice as officetax",new QFilter[]{f2});
        // With no tax main record for this org, the tax office field is cleared.
        if(null!=taxofficeObject){
            // The tax office value is read through the officetax alias given in the query.
            this.getModel().setValue(TAXOFFICE, taxofficeObject.getString(TAXOFFICE));
        }else{
            this.getModel().setValue(TAXOFFICE, null);
        }
    }

}
