/*
 * Lets the user pick accounting organizations, a model, templates and a period, then calls an
 * integration flow to sync report data for them. When the form opens, the organization field gets
 * a default value, the model combo is filled, and each model's report type is stored in the page
 * cache as JSON. Changing the model reloads the template combo. Clicking OK reads the fields,
 * looks up the report type in that cache, and sends one parameter map to the flow. A successful
 * sync disables OK, and editing any watched field enables it again.
 */
package kd.taxc.tdm.formplugin.finance;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;
import kd.taxc.tdm.common.helper.BIReportServiceHelper;
import kd.taxc.tdm.common.helper.InvokeBizServiceHelper;
import kd.taxc.tdm.common.util.AppLogUtils;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.PermissionUtils;

/**
* <p>描述：同步BCM报表数据</p>
*/

@SdkDeprecated
public class FinanceSyncRptPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{
   /**
    * Used only when the service call throws in click.
    */
   private static Log logger = LogFactory.getLog(FinanceSyncRptPlugin.class);
   
   private final static String BTNOK = "btnok";
   private final static String ORG = "org";
   private final static String MODEL = "models";
   private final static String PERIOD = "period";
   private final static String YEAR = "year";
   private final static String TMPL = "tmpls";
   private final static String BASEDATA_ID = "fbasedataid";
   /**
    * Removes leading and trailing commas only; for example ",T01,T02," becomes "T01,T02", and
    * inner commas stay.
    */
   private final static String STRING_REGEX = "^,*|,*$";
   /**
    * Page-cache key for the JSON map from model number to report type; setModelSelect writes it
    * and click reads it.
    */
   private final static String MODEL_REPORTTYPE = "model_reporttype";
   
   @Override
   public void registerListener(EventObject e) {
       // Besides the OK click, the organization field gets an F7 hook so its selection list can be
       // filtered.
       addClickListeners(BTNOK);
       MulBasedataEdit orgMulBaseEdit = this.getView().getControl(ORG);
       orgMulBaseEdit.addBeforeF7SelectListener(this);
   }
   
   @Override
   public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
       // Matches any property whose name starts with "org", not only the exact field. The list is
       // limited to the accounting organization ids that the parent view permits.
       if (beforeF7SelectEvent.getProperty().getName().startsWith(ORG)) {
           List<Long> orgs = PermissionUtils.getAccountingOrgIds(this.getView().getParentView());
           QFilter filters = new QFilter("id", "in", orgs);          
           ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
           formShowParameter.getListFilterParameter().setFilter(filters);
       }
   }
   
   @Override
   public void afterCreateNewData(EventObject e) {
       // The default comes from the parent view. It is wrapped in a one-element array because the
       // organization field holds multiple values.
       Long orgId = PermissionUtils.getAccountingDefaultOrgId(getView().getParentView());
       getModel().setValue(ORG, Collections.singleton(orgId).toArray());
       setModelSelect();      
   }
   
   /**
    * Each model entry maps a model number to a map with "name" and "reporttype". The number
    * becomes the combo id and value, and the name becomes the caption. When no models come back,
    * the combo is left unchanged and nothing is cached.
    */
   private void setModelSelect() {
    Map<String,Object> models = BIReportServiceHelper.getModels();
       if (models != null && models.size() > 0) {
           List<ComboItem> combos = new ArrayList<ComboItem>(models.size());
           Map<String,String> reportTypeMap = new HashMap<String,String>(models.size());
           for(Map.Entry<String,Object> entry : models.entrySet()) {
               String number = entry.getKey();
               Map<String,String> value = (Map<String,String>)entry.getValue();              
               ComboItem item = new ComboItem();               
               item.setId(number);
               item.setValue(number);
               item.setCaption(new LocaleString(value.get("name")));
               combos.add(item);
               reportTypeMap.put(number, value.get("reporttype"));
           }
          ComboEdit comboEdit = this.getView().getControl(MODEL);
          comboEdit.setComboItems(combos);
          // Cached as a JSON string so click can recover each model's report type on a later
          // request.
          this.getPageCache().put(MODEL_REPORTTYPE, SerializationUtils.toJsonString(reportTypeMap));
       }
   }
   
   @Override
   public void click(EventObject evt) {
       Object source = evt.getSource();
       if ((source instanceof Button) && BTNOK.equals(((Button) source).getKey())) {
           DynamicObjectCollection orgs = (DynamicObjectCollection)this.getModel().getValue(ORG);
           Date period = (Date)this.getModel().getValue(PERIOD);
           // Only the month of the chosen date is kept; any day in a month is sent as that month's
           // first day, in yyyy-MM-dd form.
           String periodStr = DateUtils.getFirstDateOfMonthStr(period, "yyyy-MM-dd");
           String model = (String)this.getModel().getValue(MODEL);
           String tmplstr = (String)this.getModel().getValue(TMPL);
           // A null template value is sent as an empty string.
           String tmpl = tmplstr == null ? "" : tmplstr.replaceAll(STRING_REGEX, "");
           String reportTypeStr = this.getPageCache().get(MODEL_REPORTTYPE);
           Map<String,String> reportTypeMap = (Map<String,String>) SerializationUtils.fromJsonString(reportTypeStr, Map.class);
           // This is null when the selected model has no entry in the cached map.
           String reportType = reportTypeMap.get(model);
           List<Map<String, String>> orgList = new ArrayList<Map<String, String>>(orgs.size());
           // Each row of the multi-value organization field holds the referenced organization
           // under fbasedataid; its id and number are copied as strings.
           for (DynamicObject object : orgs) {
               Map<String, String> orgMap = new HashMap<String, String>();
               DynamicObject org = object.getDynamicObject(BASEDATA_ID);
               String number = org.getString("number");
               String id = org.getString("id");
               orgMap.put("id", id);
               orgMap.put("number", number);
               orgList.add(orgMap);
           }
           // The flow receives a one-element list whose only element is a map with the keys
           // orgList, model, period, tmpl and reportType.
           List<Object> params = new ArrayList<Object>();
           Map<String, Object> map = new HashMap<String, Object>();
           map.put("orgList", orgList);
           map.put("model", model);
           map.put(PERIOD, periodStr);
           map.put("tmpl", tmpl);
           map.put("reportType", reportType);
           params.add(map);
           try{
               // The result is converted to a HashMap through a fastjson round trip, and
               // output.resultmsg is read from it. A null result, a blank message or "success"
               // counts as success. Any other message is shown as a tip, and the method returns
               // without logging success or disabling OK.
               Object resultobj = InvokeBizServiceHelper.invokeIscService("execute", "KDflow_BcmRptDataSync(IERP-IERP)", params);
               if(resultobj != null){
                   Map<String,Object> resultmap = JSONObject.parseObject(JSONObject.toJSONString(resultobj),HashMap.class);
                   String resultmsg = (String)((Map)resultmap.get("output")).get("resultmsg");
                   if(StringUtils.isNotBlank(resultmsg) && !"success".equals(resultmsg)){
                       this.getView().showTipNotification(resultmsg);
                       return;
                   }
               }
           }catch(Exception ex){
               logger.error("FinanceSyncRptPlugin click",ex);
               String opName = ResManager.loadKDString("同步报表","FinanceSyncRptPlugin_2","taxc-tdm-formplugin", new Object[0]);
               String opDesc = ResManager.loadKDString("同步失败","FinanceSyncRptPlugin_3","taxc-tdm-formplugin", new Object[0]);
               AppLogUtils.addLog("tdm_finance_main",opName,opDesc);
               this.getView().showErrorNotification(String.format(ResManager.loadKDString("同步失败：%s。", "FinanceSyncRptPlugin_0", "taxc-tdm-formplugin", new Object[0]),ex.getMessage()));
               return;
           }
           String opName = ResManager.loadKDString("同步报表","FinanceSyncRptPlugin_2","taxc-tdm-formplugin", new Object[0]);
           String opDesc = ResManager.loadKDString("同步成功","FinanceSyncRptPlugin_1","taxc-tdm-formplugin", new Object[0]);
           AppLogUtils.addLog("tdm_finance_main",opName,opDesc);
           // Disabling OK after success stops the same request from being sent again until a
           // watched field changes and propertyChanged enables it.
           this.getView().setEnable(Boolean.FALSE, BTNOK);
           this.getView().showSuccessNotification(ResManager.loadKDString("同步成功","FinanceSyncRptPlugin_1","taxc-tdm-formplugin", new Object[0]));
       }
   }
   
   @Override
   public void propertyChanged(PropertyChangedArgs e) {
       String itemKey = e.getProperty().getName();
       // Every change to one of these five fields enables OK again.
       if (ORG.equals(itemKey) || MODEL.equals(itemKey) || PERIOD.equals(itemKey) || YEAR.equals(itemKey) || TMPL.equals(itemKey)) {
           if(MODEL.equals(itemKey)) {
               // The new value in the first change entry is the selected model number.
               ChangeData changeData = e.getChangeSet()[0];
               String model = (String)changeData.getNewValue();
               setTemplateSelect(model);               
           }
           this.getView().setEnable(Boolean.TRUE, BTNOK);
       }
   }
   
   /**
    * The template value is cleared before the options are replaced, so a template from the
    * previous model cannot remain selected. The templates for the model arrive as a map whose
    * values map template number to name. These are flattened into one list captioned
    * "number_name"; for example, number T01 with name Tax gives "T01_Tax". When no templates come
    * back, the combo gets an empty list.
    */
   private void setTemplateSelect(String model) {
       this.getModel().setValue(TMPL, null);
       List<String> modelList = new ArrayList<String>();
       modelList.add(model);
       Map<String,Object> tmpls =  BIReportServiceHelper.getTemplates(modelList);
       List<ComboItem> combos = new ArrayList<ComboItem>();
       if (tmpls != null && tmpls.size() > 0) {
           for(Map.Entry<String, Object> entry : tmpls.entrySet()) {
               Map<String,String> value = (Map<String,String>)entry.getValue();              
               for(Map.Entry<String,String> subentry : value.entrySet()) {
                   String subNumber = subentry.getKey();
                   String subName = subentry.getValue();     
                   ComboItem subitem = new ComboItem();
                   subitem.setId(subNumber);
                   subitem.setValue(subNumber);
                   subitem.setCaption(new LocaleString(subNumber + "_" + subName));
                   combos.add(subitem);
               }               
           }
       }
      ComboEdit comboEdit = this.getView().getControl(TMPL);
      comboEdit.setComboItems(combos);
   }
}
