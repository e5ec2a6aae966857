/*
 * Runs a dialog that creates one finance report record. It defaults the compiling organization and
 * narrows the organization and template lookups. On OK it validates the inputs and rejects a
 * duplicate for the same organization, report type, month and adjustment period. It then saves a
 * main record, plus an attachment record for note-type reports, and hands the new id back to the
 * parent view. click relies on queryFinanceData for the duplicate check and saveFinanceRptData for
 * persistence, while propertyChanged and beforeF7Select keep the template tied to the chosen
 * report type.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.taxc.tdm.business.finance.FinanceRptBusiness;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.common.util.PermissionUtils;

public class FinanceRptAddPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String ORG = "org";
    private static final String TYPE = "type";
    private static final String BTNOK = "btnok";
    private static final String PERIOD = "period";
    private static final String TEMPLATE = "template";
    private static final String TDM_FINANCE_MAIN = "tdm_finance_main";
    private static final String TDM_FINANCE_ATTACHMENT = "tdm_finance_attachment";
    /**
     * Columns read by the duplicate query; "peirod" is the same key saveFinanceRptData writes the
     * formatted month into.
     */
    private static final String SELECT_FIELD = "id,org,type,peirod,skssqq,skssqz";
    private static final String ISAJUST = "isadjust";
    private static final String ADJPERI = "adjperi";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default organization comes from the parent view's accounting permissions, so the
        // dialog expects to be opened from a parent form.
        getModel().setValue(ORG, PermissionUtils.getAccountingDefaultOrgId(getView().getParentView()));
    }

    @Override
    public void registerListener(EventObject e) {
        // Both the template and organization lookups route through beforeF7Select on this same
        // plugin instance.
        this.addClickListeners(BTNOK);

        BasedataEdit template = this.getView().getControl(TEMPLATE);
        template.addBeforeF7SelectListener(this);

        BasedataEdit org = this.getView().getControl(ORG);
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {

        Object source = evt.getSource();
        //判断点击事件是否为按钮类型
        if (source instanceof Button) {
            //判断点击事件的按钮标识
            if (BTNOK.equals(((Button) source).getKey())) {

                DynamicObject org = (DynamicObject) getModel().getValue(ORG);
                Date period = (Date) getModel().getValue(PERIOD);
                DynamicObject type = (DynamicObject) getModel().getValue(TYPE);
                Boolean isAdjust = (Boolean) getModel().getValue(ISAJUST);
                String adjPeri = (String) getModel().getValue(ADJPERI);
                // 校验必填项是否填写
                if (EmptyCheckUtils.isEmpty(org) || EmptyCheckUtils.isEmpty(type) || EmptyCheckUtils.isEmpty(period)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请填写必填项。", "FinanceRptAddPlugin_6", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }

                // For a non-adjustment report the adjustment period is forced to empty, so that
                // the duplicate check and the saved record both use an empty value whatever the
                // user left in that field.
                if (!isAdjust) {
                    adjPeri = "";
                }
                // 校验数据是否已存在
                DynamicObject existing = queryFinanceData(org, type, period, isAdjust, adjPeri);
                if (existing != null) {
                    StringBuilder msg = new StringBuilder();
                    msg.append(String.format(ResManager.loadKDString("“%1$s”、“ %2$s”、“%3$s”已存在同一调整期的“%4$s”。", "FinanceRptAddPlugin_0", "taxc-tdm-formplugin", new Object[0])
                            , org.getString("number"), org.getString("name"), DateUtils.format(period, DateUtils.YYYYMM_CHINESE), type.getString("name")));
                    this.getView().showErrorNotification(msg.toString());
                    return;
                }
                //返回数据给父页面
                Map<String, String> resultMap = new HashMap<>();
                String typeId = type.getString("id");
                DynamicObject template = (DynamicObject) getModel().getValue(TEMPLATE);

                // 报表附注类型无需模板，其余类型模板必填
                if (!"bbfz".equals(typeId) && !"hbbbfz".equals(typeId) && template == null) {
                    getView().showTipNotification(ResManager.loadKDString("该报表类型下“模板”不能为空。", "FinanceRptAddPlugin_1", "taxc-tdm-formplugin", new Object[0]));
                    return;
                }
                String resultStr = saveFinanceRptData(org, period, typeId, template, isAdjust, adjPeri);
                // saveFinanceRptData returns either the new id or the literal "error", and that
                // literal is what the notification shows.
                if ("error".equals(resultStr)) {
                    this.getView().showErrorNotification(resultStr);
                    return;
                }
                // These keys form the contract with the parent view, which receives the new id
                // together with the type and adjustment details.
                resultMap.put("id", resultStr);
                resultMap.put("typeId", typeId);
                resultMap.put("typeName", type.getString("name"));
                resultMap.put("isadjust", isAdjust.toString());
                resultMap.put("adjperi", adjPeri);
                this.getView().returnDataToParent(resultMap);
                this.getView().close();
            }
        }
    }

    /**
     * Builds the main record, and for note types an attachment record, then persists both in one
     * business call. Returns the new id as a string, or "error" when saving fails.
     */
    private String saveFinanceRptData(DynamicObject org, Date period, String typeId, DynamicObject template, Boolean isAdjust, String adjPeri) {
        List<DynamicObject> mainObjList = new ArrayList<>();
        List<DynamicObject> attachmentObjList = new ArrayList<>();
        // The id is generated before the record is built so that the attachment can reference it
        // through sbbid.
        String id = String.valueOf(DB.genLongId(TDM_FINANCE_MAIN));
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(TDM_FINANCE_MAIN);
        dynamicObject.set("id", id);
        dynamicObject.set(TYPE, typeId);//报表类型
        // templatetype duplicates the report type; queryFinanceData and the template lookup filter
        // on this field.
        dynamicObject.set("templatetype", typeId);
        if (template != null) {
            dynamicObject.set("template", template.getString("id"));//模板
        }
        dynamicObject.set(ORG, org.getString("id"));//编制组织
        dynamicObject.set("bzorg", org.getString("name"));//编制组织名称
        // A period in March is stored as the formatted month text, with skssqq set to the first
        // and skssqz to the last day of March.
        dynamicObject.set("peirod", DateUtils.format(period, DateUtils.YYYYMM_CHINESE));//所属期间
        dynamicObject.set("skssqq", DateUtils.getFirstDateOfMonth(period));//所属期起
        dynamicObject.set("skssqz", DateUtils.getLastDateOfMonth(period));//所属期止
        dynamicObject.set("datasource", "sgxz");//数据来源
        dynamicObject.set("sourcesystem", "ierp");//来源系统
        dynamicObject.set(ISAJUST, isAdjust);
        dynamicObject.set(ADJPERI, adjPeri);
        dynamicObject.set("creater", UserServiceHelper.getCurrentUserId());
        mainObjList.add(dynamicObject);

        // Only note-type reports get an attachment record, which carries the raw period Date
        // rather than formatted text.
        if ("bbfz".equals(typeId) || "hbbbfz".equals(typeId)) {
            DynamicObject attachmentObject = BusinessDataServiceHelper.newDynamicObject(TDM_FINANCE_ATTACHMENT);
            attachmentObject.set("sbbid", id);
            attachmentObject.set("peirod", period);
            attachmentObject.set(ORG, org.getString("id"));
            attachmentObject.set("templatetype", typeId);
            attachmentObjList.add(attachmentObject);
        }
        //保存新增数据
        if (FinanceRptBusiness.saveFinanceRptData(mainObjList, attachmentObjList)) {
            return id;
        }
        return "error";
    }

    /**
     * Finds an existing main record matching the organization, report type, month range,
     * adjustment flag and adjustment period. The record must also have an empty account book type.
     * Returns that record, or null when none matches.
     */
    private DynamicObject queryFinanceData(DynamicObject org, DynamicObject type, Date period, Boolean isAdjust, String adjPeri) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org.id", "=", org.getLong("id")));
        filters.add(new QFilter("templatetype.id", "=", type.getString("id")));
        // Matching on the month's first and last day finds any record whose tax period lies within
        // the selected month.
        filters.add(new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth(period)));
        filters.add(new QFilter("skssqz", "<=", DateUtils.getLastDateOfMonth(period)));
        // The OR pair treats a null account book type and an empty one alike, so records belonging
        // to an account book are ignored.
        filters.add(new QFilter("accountbookstype", "is null", null).or(new QFilter("accountbookstype", "=", "")));
        filters.add(new QFilter(ISAJUST, "=", isAdjust));
        filters.add(new QFilter(ADJPERI, "=", adjPeri));
        return QueryServiceHelper.queryOne(TDM_FINANCE_MAIN, SELECT_FIELD, filters.toArray(new QFilter[filters.size()]));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The template list is filtered by report type, so changing the type clears a template
        // that may no longer match.
        if ("type".equals(e.getProperty().getName())) {
            // 清空template值
            this.getModel().setValue("template", null);

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit source = (BasedataEdit) event.getSource();
        // 编制组织若为空 提示用户先选择 编制组织
        if (TEMPLATE.equals(source.getFieldKey())) {
            // 获取org
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选填写编制组织。", "FinanceRptAddPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }

            DynamicObject type = (DynamicObject) this.getModel().getValue(TYPE);
            if (type == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先填写报表类型。", "FinanceRptAddPlugin_3", "taxc-tdm-formplugin", new Object[0]));
                event.setCancel(true);
                return;
            }
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            // Adds to the list's existing filters, limiting templates to the selected report type.
            QFilter qFilter = new QFilter("templatetype", "=", type.get("id"));
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
        // Applies to any property whose name starts with "org". setFilter replaces the list filter
        // with the parent view's permitted accounting organizations instead of adding to it.
        if (event.getProperty().getName().startsWith(ORG)) {
            List<Long> orgs = PermissionUtils.getAccountingOrgIds(getView().getParentView());
            QFilter filters = new QFilter("id", "in", orgs);
            ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(filters);
        }
    }
}
