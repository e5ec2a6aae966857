/*
 * Fills a combo on a form with the enabled account-book types, labelled by name, with each value
 * taken from whichever queried field the caller names.
 */
package kd.taxc.tdm.formplugin.datacompare.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数据比对界面工具
 */
public class DataComparePluginHelper {

    /**
     * 账簿类型下拉项：取已启用的账簿类型，值取 valueField 字段
     */
    public static void initBookTypeControl(IFormView view, String key, String valueField) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject bookType : QueryServiceHelper.query("bd_accountbookstype", "id,number,name", new QFilter("enable", "=", "1").toArray())) {
            // valueField should be one of the fields the query selects (id, number or name), since
            // no other field is read.
            items.add(new ComboItem(new LocaleString(bookType.getString("name")), bookType.getString(valueField)));
        }
        ComboEdit comboEdit = view.getControl(key);
        comboEdit.setComboItems(items);
    }
}
