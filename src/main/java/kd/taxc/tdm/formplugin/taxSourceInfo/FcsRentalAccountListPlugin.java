/*
 * List plugin for the rent ledger. It caches the default organisation from the filter panel and
 * shows the start and end dates together in one column. Lease-contract hyperlinks open the linked
 * rental-info bill, and exports are cancelled if any selected row no longer exists. After every
 * operation it writes an org id into the list's custom params. The rent-collection toolbar action
 * then opens a modal with those params, and closing that modal refreshes the list.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName FcsRentalAccountListPlugin
 * @Description 租金台账插件类
 */
public class FcsRentalAccountListPlugin extends AbstractListPlugin {
    /**
     * One key serves as the toolbar item, the operation key checked in afterDoOperation, and the
     * close-callback action id, so all three uses must keep the same value.
     */
    private static final String RENTCOLLECTION = "rentcollection";//租金归集

    private static final String TOOLBARID = "toolbar";//工具栏标识
    private static final String TCRET_HOUSE_AUTOCOLLECT = "tcret_house_autocollect";//自动租金归集
    private static final String TDM_HOUSE_RENTAL = "tdm_house_rental";//租代征信息
    private static final String TDM_HOUSE_RENTAL_INFO = "tdm_house_rental_info";//新增租代征界面
    public static final String STARTDATE = "startdate";
    public static final String ENDDATE = "enddate";
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners(TOOLBARID,RENTCOLLECTION);
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Every common filter column with defaults writes to the same cache key, so the last such
        // column in the list wins; its first default value is cast to String.
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            List<Object> defaultValues = filterColumn.getDefaultValues();
            if (null != defaultValues && !defaultValues.isEmpty()) {
                String orgid = (String) defaultValues.get(0);
                //缓存默认组织
                this.getPageCache().put("defaultorgid",orgid);
            }
        }

    }

    /**
     * The start-date column cell is reformatted to show both dates as "yyyy-MM-dd-yyyy-MM-dd";
     * other columns keep their normal formatting.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data  = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        if (STARTDATE.equals(columnDesc.getKey())) {
            String startdate = DateUtils.format(data.getDate(STARTDATE), "yyyy-MM-dd");
            String enddate = DateUtils.format(data.getDate(ENDDATE), "yyyy-MM-dd");
            e.setFormatValue(startdate + "-" + enddate);
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default hyperlink handling is cancelled for every field, so clicks on any other field do
        // nothing.
        args.setCancel(true);
        String fieldName = args.getFieldName();
        // 打开对应的租代征单据
        if ("houserentalinfo_leasecontractno".equals(fieldName)) {
            // The clicked row's primary key is used to read that row's houserentalinfo reference,
            // which becomes the pk of the bill to open.
            Object pkid = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id","=",pkid);
            DynamicObject row = QueryServiceHelper.queryOne(TDM_HOUSE_RENTAL, "houserentalinfo", new QFilter[]{qFilter});
            if(null != row){
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(TDM_HOUSE_RENTAL_INFO);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setPkId(row.getLong("houserentalinfo"));
                // The list's own custom params are forwarded so the opened bill receives the same
                // context.
                parameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
                getView().showForm(parameter);
            }else{
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FcsRentalAccountListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            }

        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if(StringUtils.equals(operate.getOperateKey(), "exportlist_expt")){
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection collection = billlist.getSelectedRows();
            // Each selected row is checked with a separate existence query against
            // tdm_house_rental; one missing row is enough to block the whole export.
            boolean hasDelete = collection.stream().anyMatch(e -> !QueryServiceHelper.exists(TDM_HOUSE_RENTAL, e.getPrimaryKeyValue()));
            if(hasDelete){
                getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "FcsRentalAccountListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // This map is the list's own show-parameter params, so the orgid written here stays there
        // after the operation ends.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org filter value wins if any entry is non-empty; otherwise the org cached in
        // filterContainerInit is used, which may be null if no column had defaults.
        Optional<Object> orgid = this.getControlFilters().getFilter("houserentalinfo.org.id").stream().filter(s -> StringUtils.isNotEmpty(s.toString())).findFirst();
        //放入默认组织
        if(orgid.isPresent()){
            customParams.put("orgid", orgid.get());
        }else{
            customParams.put("orgid",this.getPageCache().get("defaultorgid"));
        }
        // Only the rent-collection operation opens the modal; the org resolution above runs for
        // every operation.
        if (RENTCOLLECTION.equals(operateKey)){//租金归集
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(TCRET_HOUSE_AUTOCOLLECT);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, RENTCOLLECTION));
            parameter.setCustomParams(customParams);
            this.getView().showForm(parameter);
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The refresh runs whenever the rent-collection modal closes, whatever the user did in it.
        if(RENTCOLLECTION.equals(closedCallBackEvent.getActionId())){
            this.getView().invokeOperation("refresh");
        }
    }



}
