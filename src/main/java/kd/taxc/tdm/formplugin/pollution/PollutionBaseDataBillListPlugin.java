/*
 * Configures a list page of pollution base data. packageData shows "-" in the project-name column
 * when a row has no name. filterContainerInit gives each org filter column, common or scheme, the
 * default org from getDefaultOrgId. It also fills the two pollutant filter columns with combo
 * items read through PollutionBaseDataUtils, and sorts the calculation-method items by
 * wrwpfljsffWeight. filterContainerBeforeF7Select passes caption, number and enable parameters to
 * the F7 picker of the matching id-bound filters, using the same codes as the combo fill.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.tdm.common.helper.OrgCheckServiceHelper;
import kd.taxc.tdm.common.util.PermissionUtils;
import kd.taxc.tdm.common.util.PollutionBaseDataUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

public class PollutionBaseDataBillListPlugin extends AbstractListPlugin {

    private static final String TDM_POLLUTION_BASE_BILL = "tdm_pollution_basedata";

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String name = data.getString("swrwzl.projectname");
        // The name is read for every cell, but only the swrwzl.projectname column is reformatted;
        // a null or empty name shows "-" while a non-empty one keeps its normal value.
        if ("swrwzl.projectname".equals(columnDesc.getKey()) && StringUtils.isEmpty(name)) {
            e.setFormatValue("-");
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        CommonFilterColumn wrwlb = null;
        CommonFilterColumn wrwpfljsff = null;
        for (FilterColumn column : filterColumnList) {
            // startsWith matches any org sub-field, such as org.id or org.name, and
            // getDefaultOrgId runs again for each match, repeating the permission query.
            if (column.getFieldName().startsWith("org.")) {
                CommonFilterColumn orgColumn = (CommonFilterColumn) column;
                orgColumn.setDefaultValue(getDefaultOrgId());
            }
            // Prefix match here, exact match for the method column below. Each combo item takes
            // its value from entry_detail.id and its caption from entry_detail.projectname of a
            // row returned for codes 101 to 104, kept in lookup order.
            if (column.getFieldName().startsWith("wrwlb.number")) {
                wrwlb = (CommonFilterColumn) column;
                DynamicObjectCollection dynamicObjects = PollutionBaseDataUtils.getHbsEntryLists("WRWZL", Lists.newArrayList("101", "102", "103", "104"));
                List<ComboItem> comboItems = dynamicObjects.stream().map(s -> new ComboItem(new LocaleString(s.getString("entry_detail.projectname")), s.getString("entry_detail.id"))).collect(Collectors.toList());
                wrwlb.setComboItems(comboItems);
            }
            if (column.getFieldName().equals("wrwpfljsff.number")) {
                wrwpfljsff = (CommonFilterColumn) column;
                DynamicObjectCollection dynamicObjects = PollutionBaseDataUtils.getHbsEntryLists("WRWPFLJSFF", Lists.newArrayList("201", "202", "203", "204", "205", "206"));
                List<ComboItem> comboItems = dynamicObjects.stream().map(s -> new ComboItem(new LocaleString(s.getString("entry_detail.projectname")), s.getString("entry_detail.id"))).collect(Collectors.toList());
                // List.sort is stable, so items with equal weight keep lookup order; e.g. captions
                // weighted 5, 0, 6 end up ordered 0, 5, 6.
                comboItems.sort(Comparator.comparingInt(this::wrwpfljsffWeight));
                wrwpfljsff.setComboItems(comboItems);
            }
        }
        List<FilterColumn> schemeColumnList = args.getSchemeFilterColumns();
        for (FilterColumn column : schemeColumnList) {
            if (column.getFieldName().startsWith("org.")) {
                SchemeFilterColumn orgColumn = (SchemeFilterColumn) column;
                orgColumn.setDefaultValue(getDefaultOrgId());
            }
        }
    }

    /**
     * Ranks a combo item by its exact caption text: the six listed captions get 0 to 5 in switch
     * order, and anything else gets 6 and so sorts last.
     */
    private int wrwpfljsffWeight(ComboItem item) {
        switch (item.getCaption().getLocaleValue()) {
            case "自动监测":
                return 0;
            case "监测机构监测":
                return 1;
            case "产排污系数":
                return 2;
            case "抽样测算":
                return 3;
            case "物料衡算":
                return 4;
            case "不适用":
                return 5;
            default:
                return 6;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {

    }

    /**
     * Collects the orgs the current user may see via PermissionUtils and TreeUtils, then lets
     * OrgCheckServiceHelper choose one, starting from the request context's org. A null choice
     * becomes the string "0", so callers always get a non-null default value.
     */
    private String getDefaultOrgId() {
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(this.getView());
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(hasPermOrgs, true);

        Long orgId = OrgCheckServiceHelper.setDefaultOrg(getView(), RequestContext.get().getOrgId(), col);
        return orgId != null ? String.valueOf(orgId) : "0";
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        super.filterContainerBeforeF7Select(e);
        String name = e.getFieldName();
        // One map serves both branches. The field names differ, so at most one branch fills it,
        // and when neither matches the event gets no custom parameters.
        Map<String, Object> customParams = Maps.newHashMap();
        if ("wrwlb.id".equals(name)) {
            customParams.put("caption", ResManager.loadKDString("污染物种类", "PollutionBaseDataBillListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
            // Comma-joined codes, the same ones filterContainerInit passes to the combo lookup for
            // this column.
            customParams.put("number", "101,102,103,104");
            customParams.put("enable", "0,1");
            e.setCustomParams(customParams);
        }
        if ("wrwpfljsff.id".equals(name)) {
            customParams.put("caption", ResManager.loadKDString("污染物排放量计算方法", "PollutionBaseDataBillListPlugin_1", "taxc-tdm-formplugin", new Object[0]));
            customParams.put("number", "201,202,203,204,205,206");
            customParams.put("enable", "0,1");
            e.setCustomParams(customParams);
        }
    }
}
