/*
 * Prepares the depreciation-use choices for fixed-asset sync forms and turns the user's choice
 * into flow parameters. prepareDepreuseComboItems fills the combo from the enabled uses, fills two
 * caller-owned lists and restores the last choice from the sessionless cache under getCacheKey.
 * prepareSelectedDepreuseAndDynammicParams expands the chosen ids into parameter lists.
 * isMatchExecuteConditions decides whether a sync type may run.
 */
package kd.taxc.tdm.formplugin.dataintegration.ierp.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.dataintegration.ierp.cache.DistributeCacheHelper;
import kd.taxc.tdm.formplugin.dataintegration.ierp.entity.DataSyncTypeEnum;

/**
 * 固定资产同步：折旧用途下拉项、上次所选折旧用途的缓存、同步类型的执行条件
 */
public class DataSyncUtils {
    private static final String DEPREUSE = "depreuse";
    private static final String DEPREUSE_ENTITY = "fa_depreuse";

    /**
     * 启用的折旧用途作为下拉项；depreuseList 收集全部折旧用途，accountDepreuseList 收集会计用途；
     * 默认选中本用户在该表单上次所选的用途，没有时选第一个会计用途
     */
    public static void prepareDepreuseComboItems(IDataModel model, ComboEdit combo, List<Long> depreuseList, List<Long> accountDepreuseList, String formId) {
        DynamicObjectCollection depreuses = queryDepreuses(null);
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject depreuse : depreuses) {
            // The combo value is the id as text, which is why the cached value is compared with
            // getString("id") below.
            items.add(new ComboItem(new LocaleString(depreuse.getString("name")), depreuse.getString("id")));
            // The lists are appended to, never cleared, so calling this twice with the same lists
            // duplicates their entries.
            depreuseList.add(depreuse.getLong("id"));
            if ("1".equals(depreuse.getString("deprepurpose"))) {
                accountDepreuseList.add(depreuse.getLong("id"));
            }
        }
        combo.setComboItems(items);
        String cached = DistributeCacheHelper.getDistributeSessionlessCache().get(getCacheKey(formId));
        // The cached id is reused only while it is still among the enabled uses; otherwise the
        // first accounting use is selected, and with none the field is set to null.
        String value = cached != null && depreuses.stream().anyMatch(d -> cached.equals(d.getString("id"))) ? cached
                : !accountDepreuseList.isEmpty() ? String.valueOf(accountDepreuseList.get(0)) : null;
        model.setValue(DEPREUSE, value);
    }

    /**
     * EAS 来源只同步会计折旧：下拉项只有会计用途，选中第一个
     */
    public static void prepareDepreuseComboItemsForEas(IDataModel model, ComboEdit combo, String formId) {
        DynamicObjectCollection depreuses = queryDepreuses("1");
        List<ComboItem> items = new ArrayList<>();
        depreuses.forEach(d -> items.add(new ComboItem(new LocaleString(d.getString("name")), d.getString("id"))));
        combo.setComboItems(items);
        model.setValue(DEPREUSE, depreuses.isEmpty() ? null : depreuses.get(0).getString("id"));
    }

    /**
     * 当前用户在该表单上所选折旧用途的缓存键
     */
    public static String getCacheKey(String formId) {
        // With user 100 on form tdm_asset_data the key is depreuse_100_tdm_asset_data, so each
        // user keeps a separate choice per form.
        return DEPREUSE + "_" + RequestContext.get().getCurrUserId() + "_" + formId;
    }

    /**
     * 所选折旧用途（多个以逗号分隔）及其同步参数：所选用途在前，会计用途在后；
     * 未选时取第一个会计用途
     */
    public static Map<Long, List<Long>> prepareSelectedDepreuseAndDynammicParams(String depreuse, Object accountDepreuse) {
        // accountDepreuse is expected to be a JSON array string of ids, such as "[1,2]"; any other
        // non-null type makes the cast fail.
        List<Long> accountDepreuses = StringUtil.isBlank((String) accountDepreuse) ? new ArrayList<>()
                : SerializationUtils.fromJsonStringToList((String) accountDepreuse, Long.class);
        List<Long> selected = new ArrayList<>();
        if (StringUtil.isNotBlank(depreuse)) {
            // Blank parts left by stray commas are skipped, so "5,,7" gives 5 and 7; a non-numeric
            // part throws NumberFormatException.
            for (String id : depreuse.split(",")) {
                if (StringUtil.isNotBlank(id)) {
                    selected.add(Long.parseLong(id.trim()));
                }
            }
        }
        if (selected.isEmpty()) {
            // With nothing selected and no accounting uses, this adds a null key, so the result is
            // {null=[]} rather than an empty map.
            selected.add(accountDepreuses.isEmpty() ? null : accountDepreuses.get(0));
        }
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long id : selected) {
            List<Long> params = new ArrayList<>();
            if (id != null) {
                params.add(id);
            }
            // The selected id leads and is not repeated: choosing 5 with accounting uses [3,5,7]
            // gives 5=[5,3,7].
            accountDepreuses.stream().filter(a -> !a.equals(id)).forEach(params::add);
            result.put(id, params);
        }
        return result;
    }

    /**
     * 需要折旧用途的同步类型只在有折旧用途时执行
     */
    public static boolean isMatchExecuteConditions(DataSyncTypeEnum type, List<Long> depreuseList) {
        // A type that needs no depreciation use always runs; a type that needs one runs only when
        // the list is non-null and non-empty.
        return !type.isNeedDepreuse() || (depreuseList != null && !depreuseList.isEmpty());
    }

    /**
     * A null purpose reads all enabled uses, while "1" limits the query to the accounting purpose,
     * the same value prepareDepreuseComboItems tests.
     */
    private static DynamicObjectCollection queryDepreuses(String deprepurpose) {
        QFilter filter = new QFilter("enable", "=", "1");
        if (deprepurpose != null) {
            filter.and(new QFilter("deprepurpose", "=", deprepurpose));
        }
        return QueryServiceHelper.query(DEPREUSE_ENTITY, "id,name,deprepurpose", new QFilter[]{filter});
    }
}
