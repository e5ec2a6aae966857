/*
 * When the list's filter panel is built, the common filter column "startdate" takes its default
 * range from the skssqq and skssqz custom parameters passed by the form that opened this list.
 */
package kd.taxc.tdm.formplugin.qssy;

import java.util.List;
import java.util.Map;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class QsTaxSourceInfoListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Map<String,Object> customParams = getView().getFormShowParameter().getCustomParams();
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
        	if (filterColumn.getFieldName().equals("startdate") ){
                // Both bounds must be present; if either is missing, the column keeps whatever
                // default it already has.
                if(customParams.get("skssqq") != null && customParams.get("skssqz") != null) {
                  //列表默认显示为申报期范围内的数据
                  filterColumn.setDefaultValues(new Object[] {customParams.get("skssqq") ,customParams.get("skssqz") });
                }
        	}
        }
        
    }
}
