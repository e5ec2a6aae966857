/*
 * Dialog for batch-editing one field: the user chooses a field in the "editfields" combo, and only
 * that field's editor is shown. On OK the chosen field name and the values of all five editors are
 * returned to the parent view, and the dialog closes. The field options and the tax-state options
 * depend on the custom parameters swqsytfl and tdxsytsftscl that the opening view passes in.
 */
package kd.taxc.tdm.formplugin.landAppreciation;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.common.enums.TaxStateEnum;
import kd.taxc.tdm.common.enums.TdzzsXmEditfieldsEnum;

/**
 *@desc: 批量编辑表单插件   
*/
public class BatchEditFormPlugin extends AbstractFormPlugin {
    private static final String TAXSTATE = "swyt";
    private static final String DECLARESTATE = "sbjd";
    private static final String SALESTATE = "xsyt";
    private static final String SALEHOLD = "kszc";
    public static final String SFTDYT = "sftdyt";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // All five editors start hidden until a field is chosen in editfields.
        getView().setVisible(false, TAXSTATE,DECLARESTATE,SALESTATE,SALEHOLD,SFTDYT);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        String swqsytfl = (String) customParams.get("swqsytfl");
        Boolean tdxsytsftscl = (Boolean) customParams.get("tdxsytsftscl");
        ComboEdit editfields = this.getView().getControl("editfields");
        // Both option lists depend on tdxsytsftscl, and the tax-state list also depends on
        // swqsytfl.
        editfields.setComboItems(TdzzsXmEditfieldsEnum.getComboItem(tdxsytsftscl));
        ComboEdit taxstateComboEdit = this.getView().getControl(TAXSTATE);
        taxstateComboEdit.setComboItems(TaxStateEnum.getComboItem(swqsytfl,tdxsytsftscl));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if("editfields".equals(name)){
            String editfields = (String) getModel().getValue("editfields");
            // Hiding all five and then showing the control whose key equals the selected value
            // means each editfields option must be a control key; choosing "sbjd" shows only the
            // declare-state editor.
            getView().setVisible(false, TAXSTATE,DECLARESTATE,SALESTATE,SALEHOLD,SFTDYT);
            if(editfields!=null){
                getView().setVisible(true, editfields);
            }
        }
    }

    @Override
    public void click(EventObject evt){
        // The cast relies on btnok, a button, being the only click listener registered here.
        Button source = (Button)evt.getSource();
        if("btnok".equals(source.getKey())){
            //业务校验
            String editfields = (String) getModel().getValue("editfields");
            if(StringUtil.isBlank(editfields)){
                getView().showErrorNotification(ResManager.loadKDString("批量编辑的字段不能为空。", "BatchEditFormPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                return;
            }

            String declarestate =  (String) getModel().getValue(DECLARESTATE);
            String taxstate = (String) getModel().getValue(TAXSTATE);
            DynamicObject salestate = (DynamicObject) getModel().getValue(SALESTATE);
            String salehold = (String) getModel().getValue(SALEHOLD);
            String sftdyt = (String) getModel().getValue(SFTDYT);
            Map<String,String> customs = new HashMap<>();
            customs.put("editfields", editfields);
            customs.put(DECLARESTATE,declarestate);
            customs.put(TAXSTATE,taxstate);
            // Sales state is a basedata reference; its id is sent as a string, or "0" when nothing
            // is selected.
            customs.put(SALESTATE,salestate==null?"0":salestate.getString("id"));
            customs.put(SALEHOLD,salehold);
            customs.put(SFTDYT,sftdyt);
            // The map carries all five values, not just the chosen one, with editfields naming the
            // field that was selected.
            this.getView().returnDataToParent(customs);
            this.getView().close();
        }
    }

}
