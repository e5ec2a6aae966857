/*
 * Customises the list of data-compare results: its filter panel, a bill-number link and a log-view
 * operation. When the list is opened with a formid custom parameter, the scheme filter defaults to
 * that form's scheme, and status and audit fields are removed from both filter panels. Clicking
 * billno cancels the normal bill open, loads the result record, finds the report form through the
 * record's scheme config and opens that report in a new main tab. The viewlog operation is held to
 * one selected row in beforeDoOperation, and once it succeeds afterDoOperation opens the log form
 * for that row.
 */
package kd.taxc.tdm.formplugin.datacompare;

import java.util.Arrays;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportShowParameter;
import kd.taxc.tdm.business.datacompare.DataCompareDataBusiness;
import kd.taxc.tdm.business.datacompare.enums.DataCompareFormEnum;
import kd.taxc.tdm.business.datacompare.enums.DataCompareSchemeConfig;
import kd.taxc.tdm.business.datacompare.enums.DataCompareSchemeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 差异数据比对结果列表插件
 */
public class DataCompareResultListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        // Only the common filter column scheme.name gets a default value; every other column keeps
        // its own setup.
        for(FilterColumn filterColumn : listFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if(fieldName.equals("scheme.name")) {
                String formid = this.getView().getFormShowParameter().getCustomParam("formid");
                DataCompareFormEnum formEnum = DataCompareFormEnum.getEnum(formid);
                // The default is set only when formid is given and maps to a known form enum;
                // otherwise the scheme filter has no default. The value is the scheme id written
                // as a string.
                if(StringUtils.isNotEmpty(formid) && formEnum != null) {
                    //默认筛选当前表单对应的方案
                    filterColumn.setDefaultValue(String.valueOf(formEnum.getScheme().getId()));
                }
            }
        }
        // These status, creator, modifier and auditor fields are removed from both the scheme and
        // the common filter panels, so users cannot filter on them.
        List<String> hideList = Arrays.asList("billstatus","creator.number","creator.name","createtime","modifier.number","modifier.name","modifytime","auditor.number","auditor.name","auditdate");
        args.getSchemeFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));
        args.getCommonFilterColumns().removeIf(column -> hideList.contains(column.getFieldName()));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        String fieldName = args.getFieldName();
        // Only the billno column is intercepted; other link columns keep the list's default
        // behaviour.
        if("billno".equals(fieldName)){
            //停止默认跳转
            args.setCancel(true);
            //显示对应的数据比对报告
            showReportPage();
        }
    }

    /**
     * 显示差异数据比对-报告表单界面
     */
    protected void showReportPage() {
        // The clicked row is read from the list control's current selection; its primary key is
        // the result record id.
        BillList list = this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        Long pkid = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
        DynamicObject dynamicObject = DataCompareDataBusiness.loadSingle(pkid, "tdm_dc_result");
        // If no record is loaded for that id, nothing opens.
        if(dynamicObject != null) {
            // The scheme id selects the scheme enum, and its config names the report form to open.
            long schemeId = dynamicObject.getLong("scheme.id");
            DataCompareSchemeConfig config = DataCompareSchemeEnum.getEnum(schemeId).getConfig();

            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId(config.getReportFormId());
            // The report receives the result id through the resultid custom parameter.
            showParameter.setCustomParam("resultid", pkid);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        if("viewlog".equalsIgnoreCase(operate.getOperateKey())){
            // Selecting more than one row cancels viewlog with a tip. This is why afterDoOperation
            // can rely on a single id.
            if(args.getListSelectedData().getPrimaryKeyValues().length > 1){
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量查看日志，请选择一条数据。", "DataCompareResultListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if(args.getOperationResult() != null && args.getOperationResult().isSuccess() &&
                "viewlog".equalsIgnoreCase(args.getOperateKey())){
            // Only the first success id is used; beforeDoOperation has already limited viewlog to
            // one row.
            Long pkid = (Long)args.getOperationResult().getSuccessPkIds().get(0);

            FormShowParameter showParameter = new FormShowParameter();
            // The log form opens read-only (VIEW status) and receives the result id as resultid.
            showParameter.setFormId("tdm_dc_result_logform");
            showParameter.setCustomParam("resultid", pkid);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }
}
