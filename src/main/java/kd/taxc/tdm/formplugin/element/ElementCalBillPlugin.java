/*
 * Supports a recalculation bill with an organisation entry and an element entry. The F7 pickers
 * for "org" and "element" leave out values already present in their entries, so the same
 * organisation or element cannot be picked twice. When an element is chosen on a row, the row's
 * "computingnode" field is filled from that element's "timedeviationtype".
 */
package kd.taxc.tdm.formplugin.element;

import java.util.EventObject;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.utils.ObjectUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 要素重新计算插件
 */
public class ElementCalBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The organisation and element pickers share this plugin as their listener, and
        // beforeF7Select tells them apart by property name.
        OrgEdit taxOrgEdit = getControl("org");
        // 添加beforef7select事件
        taxOrgEdit.addBeforeF7SelectListener(this);

        BasedataEdit element = getControl("element");
        // 添加beforef7select事件
        element.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //过滤已选的组织或要素
        if(StringUtils.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(),"org")){
            // Collects the organisation ids already in "orgentity". The "not in" filter is added
            // only when at least one id exists, so an empty entry leaves the picker unfiltered.
            HashSet<Object> ids = new HashSet<>();
            DynamicObjectCollection allorgs =getModel().getEntryEntity("orgentity");
            allorgs.forEach(org -> {
                ids.add(org.getLong("org.id"));
            });
            if (CollectionUtils.isNotEmpty(ids)) {
                QFilter notInOrgFilter = new QFilter("id", "not in", ids);
                beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
            }
        }else if(StringUtils.equalsIgnoreCase(beforeF7SelectEvent.getProperty().getName(),"element")){
            // Works like the organisation branch, but reads the ids already in "elemententity" and
            // excludes them from the element picker.
            HashSet<Object> ids = new HashSet<>();
            DynamicObjectCollection allelements =getModel().getEntryEntity("elemententity");
            allelements.forEach(element -> {
                ids.add(element.getLong("element.id"));
            });
            if (CollectionUtils.isNotEmpty(ids)) {
                QFilter notInElementFilter = new QFilter("id", "not in", ids);
                beforeF7SelectEvent.getCustomQFilters().add(notInElementFilter);
            }
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Every change in the set is read, so each changed row gets its default.
        for (ChangeData changeData : e.getChangeSet()) {
            // Each change in the change set carries its own entry row index, so a change touching
            // several rows updates each row separately.
            int rowIndex = changeData.getRowIndex();
            switch(proName){
                case "element":
                    elementChanged(rowIndex);
                    break;
            }
        }
    }

    //选择指标处理
    private void elementChanged(int rowIndex) {
        DynamicObject element = (DynamicObject) getModel().getValue("element", rowIndex);
        // A cleared element leaves the row's "computingnode" as it was.
        if (ObjectUtils.isEmpty(element)) {
            return;
        }

        String timedeviationtype = element.getString("timedeviationtype");
        //根据时点类型设置结点
        setComputingnodeDefault(timedeviationtype, rowIndex);
    }

    /**
     * Maps the type code to a comma-wrapped node list: "1" gives ",0,", "2" gives ",1,4,7,10,",
     * and "4" gives ",6,". Any other non-empty code, such as "3", gives ",,". A null or empty code
     * returns early and leaves the field unchanged.
     */
    public void setComputingnodeDefault(String timedeviationtype, int rowIndex) {

        if(ObjectUtils.isEmpty(timedeviationtype)){
            return;
        }

        switch(timedeviationtype){
            case "1":
                getModel().setValue("computingnode", ",0,", rowIndex);
                break;
            case "2":
                getModel().setValue("computingnode", ",1,4,7,10,", rowIndex);
                break;
            case "4":
                getModel().setValue("computingnode", ",6,", rowIndex);
                break;
            default:
                getModel().setValue("computingnode", ",,", rowIndex);
                break;
        }
    }
}
