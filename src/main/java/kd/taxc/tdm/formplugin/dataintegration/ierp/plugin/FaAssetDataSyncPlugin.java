/*
 * Drives the fixed-asset sync dialog. When the dialog is created, it fills the depreuse combo and
 * stores two lists of ids as JSON in hidden fields. Clicking OK starts service flows for the
 * chosen orgs and period. The source system comes from the asset_datasrc custom parameter and is
 * kept in the page cache between creation and click. An eas source starts a single flow without
 * depreuse data. Any other source caches the chosen depreuse for the form, builds dynamic params
 * from the stored ids, and then runs either every matching sync type in execute order or only the
 * type for srcform.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.tdm.common.util.EmptyCheckUtils;
import kd.taxc.tdm.formplugin.dataintegration.ierp.cache.DistributeCacheHelper;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.DataSyncTypeEnum;
import kd.taxc.tdm.formplugin.dataintegration.ierp.servicehelper.ServiceFlowServiceHelper;
import kd.taxc.tdm.formplugin.dataintegration.ierp.util.DataSyncUtils;

/**
 * 固定资产同步-主界面
 */

public class FaAssetDataSyncPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(FaAssetDataSyncPlugin.class);

    private static final String BTNOK = "btnok";
    private static final String ORG = "org";
    private static final String PERIOD = "period";
    private static final String DEPREUSE = "depreuse";
    /**
     * Hidden field that holds the account depreuse ids as JSON. It is written in
     * afterCreateNewData and read again on click.
     */
    private static final String ACCONTDEPREUSE = "accontdepreuse";
    /**
     * Hidden field that holds the depreuse ids as JSON. On click it is parsed back into a Long
     * list.
     */
    private static final String DEPREUSEVALUE="depreusevalue";
    @Override
    public void registerListener(EventObject e) {
        // 注册点击事件
        this.addClickListeners(new String[] {BTNOK});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String formId = showParameter.getCustomParam("srcform");
        String srcSystem = showParameter.getCustomParam("asset_datasrc");
        // The page cache carries the source system from creation to the later click handler.
        this.getPageCache().put( "asset_datasrc",srcSystem);
        // For eas, the combo is filled by the eas-specific helper and locked, and neither id list
        // is stored.
        if("eas".equals(srcSystem)){
            DataSyncUtils.prepareDepreuseComboItemsForEas(getModel(), this.getControl(DEPREUSE), formId);
            getView().setEnable(Boolean.FALSE, new String[] {DEPREUSE});
            return;
        }
        List<Long> depreuseList = new ArrayList<>();
        List<Long> accountDepreuseList = new ArrayList<>();
        // The helper fills both lists while it builds the combo items. They are saved as JSON so
        // the click handler can rebuild them.
        DataSyncUtils.prepareDepreuseComboItems(getModel(), this.getControl(DEPREUSE), depreuseList, accountDepreuseList, formId);
        this.getModel().setValue(ACCONTDEPREUSE, SerializationUtils.toJsonString(accountDepreuseList));
        this.getModel().setValue(DEPREUSEVALUE, SerializationUtils.toJsonString(depreuseList));
        // When the dialog is opened from tdm_asset_data, the depreuse combo is also locked.
        if(StringUtils.equals("tdm_asset_data", formId)) {
            getView().setEnable(Boolean.FALSE, new String[] {DEPREUSE});
            return;
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            if (BTNOK.equals(((Button) source).getKey())) {
                // The permission check runs first; if it fails, the click does nothing further.
                if(!checkAsyncPermission()) {
                    return;
                }
                String formId = this.getView().getFormShowParameter().getCustomParam("srcform");
                // 获取组织、期间
                DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue(ORG);
                Date period = (Date) this.getModel().getValue(PERIOD);
                String depreuse = (String)this.getModel().getValue(DEPREUSE);
                String srcSystem = this.getPageCache().get("asset_datasrc");
                // An eas source passes only the form id, orgs, period and view to the flow helper,
                // so depreuse is not used.
                if("eas".equals(srcSystem)){
                    ServiceFlowServiceHelper.startServiceFlow(formId, orgs, period, this.getView());
                    return;
                }
                if(EmptyCheckUtils.isNotEmpty(depreuse)) {
                    // A non-empty depreuse is stored in the account-level shared cache under a key
                    // derived from the form id.
                    DistributeCacheHelper.getDistributeSessionlessCache().put(DataSyncUtils.getCacheKey(formId), depreuse);
                }
                // Maps each selected depreuse to its dynamic param ids. All values are flattened
                // into one list, and the first key becomes the selected depreuse.
                Map<Long, List<Long>> selectedDepreuseAndDynammicParams = DataSyncUtils.prepareSelectedDepreuseAndDynammicParams(depreuse, this.getModel().getValue(ACCONTDEPREUSE));
                List<Long> dynamicParams = selectedDepreuseAndDynammicParams.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
                Long selectedDepreuse = new ArrayList<>(selectedDepreuseAndDynammicParams.keySet()).get(0);
                List<Long> depreuseList = SerializationUtils.fromJsonStringToList((String)this.getModel().getValue(DEPREUSEVALUE), Long.class);
                // With no srcform, every sync type whose conditions match depreuseList runs,
                // sorted by execute order, with the last flag true. Otherwise only the first type
                // whose formId equals srcform runs, with the flag false; if none matches, nothing
                // starts.
                if(EmptyCheckUtils.isEmpty(formId)) {
                	Arrays.stream(DataSyncTypeEnum.values()).sorted(Comparator.comparing(DataSyncTypeEnum::getExecuteOrder)).filter(e->DataSyncUtils.isMatchExecuteConditions(e, depreuseList)).forEach(v->{
                		ServiceFlowServiceHelper.startServiceFlow(orgs, period, dynamicParams, selectedDepreuse, depreuseList, v, this.getView(), true);
                    });
                }else {
                	Arrays.stream(DataSyncTypeEnum.values()).filter(v->StringUtils.equals(v.getFormId(), formId)).findFirst().ifPresent(v -> ServiceFlowServiceHelper.startServiceFlow(orgs, period, dynamicParams, selectedDepreuse, depreuseList, v, this.getView(), false));
                }
            }
        }
    }
    
    /**
     * Checks the current user's permission in app tdm on the srcform form against a fixed
     * permission item id.
     */
    private boolean checkAsyncPermission() { 
    	FormShowParameter showParameter = getView().getFormShowParameter();
      	String formId = showParameter.getCustomParam("srcform");
      	return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "tdm", formId, "4730fc9f000031ae");
    }
    

}
