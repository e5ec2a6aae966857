/*
 * Controls how the element-result list shows and filters its value column, and opens a modal
 * calculation dialog. Stored values of "null" appear as the localized no-data text. setFilter
 * turns that same text back into "null" in a value-column filter, so a user who filters on what
 * they see still matches the stored rows. packageData formats rate-typed values as percentages and
 * trims names. afterDoOperation opens the tdm_calculate_dialog form only when the
 * "donothingcalculate" operation returns a successful result.
 */
package kd.taxc.tdm.formplugin.element;

import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.tdm.formplugin.showpage.PageShowCommon;

public class ElementResultListPlugin extends AbstractListPlugin {
    private static final String TRUE_STRING = "true";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String CAL_DIALOG_ENTITY = "tdm_calculate_dialog";


    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        // Only the first filter whose property is the value column, in any letter case, is
        // rewritten; any others are left as they are.
        QFilter qFilter = qFilters.stream().filter(v -> v.getProperty().equalsIgnoreCase(VALUE)).findFirst().orElse(null);
        if (null != qFilter) {
            Object val = qFilter.getValue();
            String valStr = String.valueOf(val);
            String noValueText = getFormatNoValueString();
            // A filter text such as the no-data text plus a suffix becomes "null" plus that
            // suffix, because replace changes every occurrence of the text.
            if (valStr.contains(noValueText)) {
                valStr = valStr.replace(noValueText, "null");
                qFilter.__setValue(valStr);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The null check comes first because the result is read before isSuccess can be called on
        // it.
        if(args.getOperationResult()!=null&&
                args.getOperationResult().isSuccess()&&
                "donothingcalculate".equals(args.getOperateKey())){
            showCalDialog();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("calculate".equals(key)) {

        }
    }

    private void showCalDialog(){
        PageShowCommon.showForm(ShowType.Modal, CAL_DIALOG_ENTITY, this.getView(), null ,this);
    }


    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the value and name columns are reformatted; every other column keeps its default
        // display.
        if (columnDesc.getKey().equals(VALUE)) {
            DynamicObject row = e.getRowData();
            String rateTypeValue = row.getString("elementdef" + '.' + "typevalue");
            String value = row.getString(VALUE);
            String isEmptyField = row.getString("isemptyfield");
            // A stored literal "null", in any case, returns at once, so no numeric parsing is
            // tried on it.
            if ("null".equalsIgnoreCase(value)) {
                e.setFormatValue(getFormatNoValueString());
                return;
            }
            // Rate-typed values are scaled by 100 and shown with two decimals, for example 0.125
            // becomes 12.50 and then "12.50%".
            if (TRUE_STRING.equals(rateTypeValue) && !TRUE_STRING.equals(isEmptyField)) {
                DecimalFormat df = new DecimalFormat("#0.00");
                String str = df.format(Double.parseDouble(value) * 100);
                e.setFormatValue(str + '%');
            }
            // This runs after the percentage step, so a row flagged as an empty field shows the
            // no-data text even when it is rate-typed.
            if (TRUE_STRING.equals(isEmptyField)) {
                e.setFormatValue(getFormatNoValueString());
            }
        } else if (columnDesc.getKey().equals(NAME)) {
            DynamicObject row = e.getRowData();
            e.setFormatValue(StringUtils.trim(row.getString(NAME)));
        }
    }



    /**
     * setFilter and packageData both rely on this one localized text, so the value shown and the
     * value filtered stay the same.
     */
    private String getFormatNoValueString() {
        return ResManager.loadKDString("无数据", "ElementResultListPlugin_0", "taxc-tdm-formplugin");
    }
}
