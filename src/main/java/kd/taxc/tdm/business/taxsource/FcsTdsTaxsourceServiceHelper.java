/*
 * Shared helpers for house and land tax sources. Land value flows from a land source to its
 * houses: updateTdsFcsInfo takes the land area through getLandArea, works out the unit price and
 * the plot ratio, computes each house's share with updateValue, and writes the value and the land
 * link into the house sources found by findFcsTaxsource, all in one save. Asset data feeds house
 * sources in two ways: setAssetdatas rewrites import rows and sycnAssetdata refreshes stored
 * sources, both using sumValue with the earliest start date and the latest cleaning date.
 * updateAssetDataSourceStatus flags assets as linked or released when sources are saved.
 */
package kd.taxc.tdm.business.taxsource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

/**
 * 房产、土地税源的公共服务
 */
public class FcsTdsTaxsourceServiceHelper {
    private static final String FCS_BASIC_INFO = "tdm_fcs_basic_info";
    private static final String TDS_BASIC_INFO = "tdm_tds_basic_info";
    private static final String FCS_APANAGE = "tpo_tcret_fcs_apanage";
    private static final String ASSET_DATA = "tdm_asset_data";
    private static final String ORG_TAKE_RELATION = "tctb_orgtakerelation";
    private static final String DIMENSION = "tctb_taxsource_dimension";
    private static final String ASSET_DATAS = "assetdatas";

    /**
     * 核算组织当前的默认税务组织：当前有效的管辖关系中标记为默认的，没有时取第一条；没有管辖关系时为空
     */
    public static Long queryDefaultTaxOrgId(Long accountOrgId) {
        // A relation is valid when now lies within its start and end dates, both inclusive; a null
        // date leaves that side open.
        Date now = new Date();
        DynamicObjectCollection relations = QueryServiceHelper.query(ORG_TAKE_RELATION, "taxorg,isdefault,startdate,enddate",
                new QFilter[]{new QFilter("accountorg", "=", accountOrgId)});
        List<DynamicObject> valid = relations.stream()
                .filter(r -> r.getDate("startdate") == null || !r.getDate("startdate").after(now))
                .filter(r -> r.getDate("enddate") == null || !r.getDate("enddate").before(now))
                .collect(Collectors.toList());
        // The default valid relation comes first, then the first valid relation; with none, null
        // is returned.
        Optional<DynamicObject> relation = valid.stream().filter(r -> r.getBoolean("isdefault")).findFirst();
        if (!relation.isPresent()) {
            relation = valid.stream().findFirst();
        }
        return relation.map(r -> r.getLong("taxorg")).orElse(null);
    }

    /**
     * 税务组织的该税种税源是否按核算组织维度管理
     */
    public static boolean isDimensionByAccountOrg(Long orgId, String taxCategory) {
        // True only when a dimension setting with value "accountorg" exists for the organization
        // and tax category.
        return QueryServiceHelper.exists(DIMENSION, new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("taxcategory", "=", taxCategory), new QFilter("dimension", "=", "accountorg")});
    }

    /**
     * 按主键加载房产税源
     */
    public static DynamicObject[] findFcsTaxsource(Object[] pks) {
        return BusinessDataServiceHelper.load(FCS_BASIC_INFO, "id,number,enable,landtaxsource",
                new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * 按主键加载土地税源（含分摊房产分录）
     */
    public static DynamicObject findTdsTaxsource(Long pk) {
        // A null or 0 key returns null without loading.
        return pk == null || pk == 0L ? null : BusinessDataServiceHelper.loadSingle(pk, TDS_BASIC_INFO);
    }

    public static DynamicObject[] findTdsTaxsource(Object[] pks) {
        return BusinessDataServiceHelper.load(TDS_BASIC_INFO, "id,number,houseentryentity.housenumber",
                new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * 土地分摊分录中的房产税源，按房产主键
     */
    public static Map<Long, DynamicObject> findFcsTaxsource(DynamicObjectCollection houseRows) {
        // An id of 0 marks an unset house reference and is dropped; distinct avoids querying one
        // house twice.
        Object[] pks = houseRows.stream().map(row -> row.getLong("housenumber.id")).filter(pk -> pk != 0L).distinct().toArray();
        Map<Long, DynamicObject> houses = new HashMap<>(8);
        // With no keys, the query is skipped and an empty map is returned.
        if (pks.length > 0) {
            for (DynamicObject house : findFcsTaxsource(pks)) {
                houses.put(house.getLong("id"), house);
            }
        }
        return houses;
    }

    /**
     * 将应摊入土地价值及土地写入房产税源并加入待保存集合；房产不存在或已关联其他土地时不写入，返回提示
     */
    public static String convert(List<DynamicObject> updateCollection, DynamicObject house, BigDecimal value, Long landId) {
        if (house == null) {
            return ResManager.loadKDString("关联的房产基础信息不存在，应摊入土地价值未推送。", "FcsTdsTaxsourceServiceHelper_4", "taxc-tdm-formplugin");
        }
        DynamicObject land = house.getDynamicObject("landtaxsource");
        // A house already linked to a different land source, one with a non-zero id, is refused. A
        // house with no land, or with the same land, proceeds.
        if (land != null && land.getLong("id") != 0L && land.getLong("id") != landId) {
            return String.format(ResManager.loadKDString("房产编号%1$s已关联土地编号%2$s，应摊入土地价值未推送。", "FcsTdsTaxsourceServiceHelper_5", "taxc-tdm-formplugin"),
                    house.getString("number"), land.getString("number"));
        }
        house.set("landtaxsource", landId);
        // A null value is stored as zero.
        house.set("value", value == null ? BigDecimal.ZERO : value);
        // The house is only queued here; the caller saves the collection.
        updateCollection.add(house);
        return null;
    }

    /**
     * 移出土地分摊的房产：清除所关联的土地及应摊入土地价值
     */
    public static void updateLandtaxsource(List<Long> housePks) {
        // Null or empty input loads and saves nothing.
        if (housePks == null || housePks.isEmpty()) {
            return;
        }
        DynamicObject[] houses = findFcsTaxsource(housePks.toArray());
        for (DynamicObject house : houses) {
            // Both the land link and the value are cleared, then every loaded house is saved at
            // once.
            house.set("landtaxsource", null);
            house.set("value", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(houses);
    }

    /**
     * 单位地价 =（地价 + 土地使用权金额 + 土地开发成本）/ 宗地面积，有面积变更时取变更日期最近的变更面积
     */
    public static BigDecimal updateLandUnitPrice(DynamicObjectCollection bgentryentity, BigDecimal price, BigDecimal usagerightamount,
                                                 BigDecimal landdevcost, BigDecimal zdtdmj) {
        // Land area comes from getLandArea. For example, a price of 100000, a usage right amount
        // of 20000, a development cost of 0 and an area of 600 give 200.00. An area of zero or
        // less returns 0 before dividing.
        BigDecimal landArea = getLandArea(bgentryentity, zdtdmj);
        if (landArea.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return nvl(price).add(nvl(usagerightamount)).add(nvl(landdevcost)).divide(landArea, 2, RoundingMode.HALF_UP);
    }

    /**
     * 容积率 = 分摊房产的计容建筑面积（未填时取建筑面积）合计 / 宗地面积
     */
    public static BigDecimal updateLandPlotRatio(DynamicObjectCollection houseentryentity, DynamicObjectCollection bgentryentity, BigDecimal zdtdmj) {
        BigDecimal landArea = getLandArea(bgentryentity, zdtdmj);
        if (landArea.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal plotArea = BigDecimal.ZERO;
        for (DynamicObject house : houseentryentity) {
            BigDecimal jrjzmj = nvl(house.getBigDecimal("jrjzmj"));
            // The plot area is used when it is above zero, otherwise the building area. For
            // example, 300 of building area plus 200 of plot area over a land area of 1000 gives
            // 0.50.
            plotArea = plotArea.add(jrjzmj.compareTo(BigDecimal.ZERO) > 0 ? jrjzmj : nvl(house.getBigDecimal("housearea")));
        }
        return plotArea.divide(landArea, 2, RoundingMode.HALF_UP);
    }

    /**
     * 房产应摊入土地价值：容积率低于0.5时按房产建筑面积的2倍乘单位地价，否则按房产建筑面积占分摊房产建筑面积合计的比例分摊地价合计
     */
    public static BigDecimal updateValue(DynamicObjectCollection houseentryentity, BigDecimal landplotratio, BigDecimal housearea,
                                         BigDecimal landunitprice, BigDecimal sumPrice) {
        // A null ratio counts as 0 and takes this branch. For example, 100 of building area at a
        // unit price of 200 gives 100 × 2 × 200 = 40000.00.
        if (nvl(landplotratio).compareTo(BigDecimal.valueOf(0.5)) < 0) {
            return nvl(housearea).multiply(BigDecimal.valueOf(2)).multiply(nvl(landunitprice)).setScale(2, RoundingMode.HALF_UP);
        }
        // The building areas of all rows are summed; a zero sum returns 0 instead of dividing.
        BigDecimal sumArea = houseentryentity.stream().map(h -> nvl(h.getBigDecimal("housearea"))).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (sumArea.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // For example, a total price of 120000 and a house of 300 out of 500 in total give
        // 72000.00.
        return nvl(sumPrice).multiply(nvl(housearea)).divide(sumArea, 2, RoundingMode.HALF_UP);
    }

    /**
     * 宗地面积：变更日期最近的变更记录面积大于0时取之，否则取宗地面积
     */
    private static BigDecimal getLandArea(DynamicObjectCollection bgentryentity, BigDecimal zdtdmj) {
        // Change rows without a date are ignored, and the latest change date is picked.
        Optional<DynamicObject> latest = bgentryentity == null ? Optional.empty() : bgentryentity.stream()
                .filter(bg -> bg.getDate("bgdate") != null).max(Comparator.comparing(bg -> bg.getDate("bgdate")));
        // When the latest change's area is null or not positive, the value falls back to zdtdmj
        // rather than to an earlier change.
        if (latest.isPresent() && nvl(latest.get().getBigDecimal("bglandarea")).compareTo(BigDecimal.ZERO) > 0) {
            return latest.get().getBigDecimal("bglandarea");
        }
        return nvl(zdtdmj);
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * 按名称查询房产属地管理
     */
    public static DynamicObjectCollection getFcsApanage(List<String> names) {
        return QueryServiceHelper.query(FCS_APANAGE,
                "id,name,enable,fcsbypricelimit,fcsbyhirelimit,declarebymonth,declarebyseason,declarebyhalfyear,declarebyyeartype,declarebyyearlimit",
                new QFilter[]{new QFilter("name", "in", names)});
    }

    /**
     * 可关联到房产税源的资产数据：已启用、未清理、税源标识为房产
     */
    public static DynamicObjectCollection getAssetDatas() {
        // Only asset data with all three conditions is returned.
        return QueryServiceHelper.query(ASSET_DATA, "id,assetcode,taxorg,startdate,initval,assetsvalue,cleaningdate",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("assetstatus", "!=", "clean"),
                        new QFilter("sourcetype", "=", "fcssource")});
    }

    /**
     * 引入行的资产编码（assetdatas.assetcode，多个以逗号分隔）换为资产数据：只取核算组织（没有时为税务组织管辖的核算组织）下的可用资产，
     * 找不到的编码记入错误；并按资产数据补充未填写的取得时间、房产原值与纳税义务终止时间
     */
    public static void setAssetdatas(boolean isApiSource, Map<String, Object> data, List<DynamicObject> orgObjects,
                                     DynamicObjectCollection assetObjects, StringBuilder errors) {
        Object assetdatas = data.get(ASSET_DATAS);
        // The row is left untouched unless assetdatas is a map holding non-blank asset codes.
        if (!(assetdatas instanceof Map)) {
            return;
        }
        Object codes = ((Map<?, ?>) assetdatas).get("assetcode");
        if (codes == null || String.valueOf(codes).trim().isEmpty()) {
            return;
        }
        Set<Long> accountOrgIds = new HashSet<>();
        // An account organization given by number limits the search to itself. Otherwise, the tax
        // organization and the account organizations it manages on today's relations are all
        // allowed. With neither, no asset can match.
        Long accountOrgId = orgIdByNumber(data.get("accountorg"), orgObjects);
        if (accountOrgId != null) {
            accountOrgIds.add(accountOrgId);
        } else {
            Long orgId = orgIdByNumber(data.get("org"), orgObjects);
            if (orgId != null) {
                Date now = new Date();
                accountOrgIds.add(orgId);
                accountOrgIds.addAll(TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(Collections.singletonList(orgId), now, now));
            }
        }
        List<DynamicObject> assets = new ArrayList<>();
        List<String> missing = new ArrayList<>();
        // Codes are split on commas, and the set drops exact duplicates while keeping their order.
        for (String code : new LinkedHashSet<>(Arrays.asList(String.valueOf(codes).split(",")))) {
            Optional<DynamicObject> asset = assetObjects.stream()
                    .filter(a -> code.trim().equals(a.getString("assetcode")) && accountOrgIds.contains(a.getLong("taxorg")))
                    .findFirst();
            if (asset.isPresent()) {
                assets.add(asset.get());
            } else {
                missing.add(code.trim());
            }
        }
        // Any missing code stops here with one message listing them all, leaving the row's data
        // unchanged.
        if (!missing.isEmpty()) {
            errors.append(String.format(ResManager.loadKDString("资产编码%s不存在或不可用。", "FcsTdsTaxsourceServiceHelper_0", "taxc-tdm-formplugin"), String.join(",", missing)));
            return;
        }
        // The codes are replaced by a list of id references marked with importprop "id".
        List<Map<String, Object>> refs = new ArrayList<>();
        for (DynamicObject asset : assets) {
            Map<String, Object> ref = new HashMap<>();
            ref.put("importprop", "id");
            ref.put("id", asset.getLong("id"));
            refs.add(ref);
        }
        data.put(ASSET_DATAS, refs);
        // The earliest start date fills acquiredate only when the row has none.
        Optional<Date> startdate = assets.stream().map(a -> a.getDate("startdate")).filter(d -> d != null).min(Comparator.naturalOrder());
        if (data.get("acquiredate") == null && startdate.isPresent()) {
            data.put("acquiredate", startdate.get());
        }
        if (data.get("assertvalue") == null) {
            data.put("assertvalue", sumValue(assets));
        }
        Optional<Date> cleaningdate = assets.stream().map(a -> a.getDate("cleaningdate")).filter(d -> d != null).max(Comparator.naturalOrder());
        if (data.get("changedate") == null && cleaningdate.isPresent()) {
            // The latest cleaning date is moved to the last day of its month before filling
            // changedate.
            data.put("changedate", DateUtils.getLastDateOfMonth(cleaningdate.get()));
        }
    }

    /**
     * Resolves an organization reference map by its number against orgObjects; null when the input
     * is not a map or nothing matches.
     */
    private static Long orgIdByNumber(Object org, List<DynamicObject> orgObjects) {
        if (!(org instanceof Map)) {
            return null;
        }
        Object number = ((Map<?, ?>) org).get("number");
        return orgObjects.stream().filter(o -> number != null && String.valueOf(number).equals(o.getString("orgid.number")))
                .map(o -> o.getLong("orgid.id")).findFirst().orElse(null);
    }

    /**
     * 资产的初始价值合计，合计为零时取资产价值合计
     */
    private static BigDecimal sumValue(List<DynamicObject> assets) {
        // For example, initval values of 0 and 0 with assetsvalue values of 500 and 300 give 800.
        BigDecimal value = assets.stream().map(a -> a.getBigDecimal("initval")).reduce(BigDecimal.ZERO, BigDecimal::add);
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            value = assets.stream().map(a -> a.getBigDecimal("assetsvalue")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return value;
    }

    /**
     * 计算土地关联房产的应摊入土地价值并推送到各房产：本房产的建筑面积取 area；
     * 容积率（计容建筑面积合计/宗地面积）不低于0.5时按建筑面积比例分摊全部地价，最后一行取余数，
     * 低于0.5时按建筑面积的2倍乘单位地价计算。失败原因写入 errors
     */
    public static void updateTdsFcsInfo(StringBuilder errors, Long landId, Long houseId, BigDecimal area) {
        DynamicObject land = BusinessDataServiceHelper.loadSingle(landId, TDS_BASIC_INFO);
        if (land == null) {
            errors.append(ResManager.loadKDString("土地税源不存在。", "FcsTdsTaxsourceServiceHelper_1", "taxc-tdm-formplugin"));
            return;
        }
        DynamicObjectCollection houses = land.getDynamicObjectCollection("houseentryentity");
        Optional<DynamicObject> current = houses.stream().filter(h -> h.getLong("housenumber.id") == houseId).findFirst();
        if (!current.isPresent()) {
            errors.append(String.format(ResManager.loadKDString("土地编号%s未关联当前房产。", "FcsTdsTaxsourceServiceHelper_2", "taxc-tdm-formplugin"), land.getString("number")));
            return;
        }
        // The current house's area is overwritten in memory before the ratio and the shares are
        // computed, so the new area counts.
        current.get().set("housearea", area);
        // The parcel area falls back to landarea when it is not positive.
        BigDecimal zdtdmj = land.getBigDecimal("zdtdmj").compareTo(BigDecimal.ZERO) > 0 ? land.getBigDecimal("zdtdmj") : land.getBigDecimal("landarea");
        DynamicObjectCollection bgentryentity = land.getDynamicObjectCollection("bgentryentity");
        // Checks the area through getLandArea, so a positive latest change area is enough even
        // when zdtdmj is zero.
        if (getLandArea(bgentryentity, zdtdmj).compareTo(BigDecimal.ZERO) <= 0) {
            errors.append(String.format(ResManager.loadKDString("土地编号%s的宗地面积未填写。", "FcsTdsTaxsourceServiceHelper_3", "taxc-tdm-formplugin"), land.getString("number")));
            return;
        }
        BigDecimal sumPrice = land.getBigDecimal("price").add(land.getBigDecimal("usagerightamount")).add(land.getBigDecimal("landdevcost"));
        // A stored positive unit price is used as it is; otherwise it is computed from the land's
        // amounts.
        BigDecimal unitPrice = land.getBigDecimal("landunitprice").compareTo(BigDecimal.ZERO) > 0 ? land.getBigDecimal("landunitprice")
                : updateLandUnitPrice(bgentryentity, land.getBigDecimal("price"), land.getBigDecimal("usagerightamount"), land.getBigDecimal("landdevcost"), zdtdmj);
        BigDecimal plotRatio = updateLandPlotRatio(houses, bgentryentity, zdtdmj);
        land.set("landplotratio", plotRatio);
        BigDecimal assigned = BigDecimal.ZERO;
        // For example, a ratio of at least 0.5, a total price of 100 and three houses of equal
        // area give 33.33, 33.33 and 33.34, so the shares always add up to the total despite
        // rounding.
        for (int i = 0; i < houses.size(); i++) {
            DynamicObject house = houses.get(i);
            // 容积率不低于0.5时最后一行取余数
            BigDecimal value = plotRatio.compareTo(BigDecimal.valueOf(0.5)) >= 0 && i == houses.size() - 1 ? sumPrice.subtract(assigned)
                    : updateValue(houses, plotRatio, house.getBigDecimal("housearea"), unitPrice, sumPrice);
            assigned = assigned.add(value);
            house.set("value", value);
        }
        List<DynamicObject> updates = new ArrayList<>();
        updates.add(land);
        // House sources are looked up for every row, not only for the current house.
        Map<Long, DynamicObject> fcs = findFcsTaxsource(houses);
        for (DynamicObject row : houses) {
            DynamicObject house = fcs.get(row.getLong("housenumber.id"));
            if (house != null) {
                house.set("value", row.getBigDecimal("value"));
                house.set("landtaxsource", land);
                updates.add(house);
            }
        }
        // The land and all linked houses are saved in one call.
        SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
    }

    /**
     * 按关联的资产数据重新带出房产税源的取得时间、房产原值（参数“资产价值构成”开启时为房屋原值）与纳税义务终止时间
     */
    public static void sycnAssetdata(List<Object> pks) {
        DynamicObject[] sources = BusinessDataServiceHelper.load(FCS_BASIC_INFO, "id,org,assetdatas,acquiredate,assertvalue,housevalue,changedate",
                new QFilter[]{new QFilter("id", "in", pks)});
        List<DynamicObject> updates = new ArrayList<>();
        for (DynamicObject source : sources) {
            DynamicObjectCollection rows = source.getDynamicObjectCollection(ASSET_DATAS);
            DynamicObject org = source.getDynamicObject("org");
            // Sources without linked assets or without an organization are skipped and not saved.
            if (rows == null || rows.isEmpty() || org == null) {
                continue;
            }
            List<DynamicObject> assets = rows.stream().map(r -> r.getDynamicObject("fbasedataid")).filter(a -> a != null).collect(Collectors.toList());
            // acquiredate is overwritten whenever some asset has a start date, unlike
            // setAssetdatas, which only fills empty fields.
            assets.stream().map(a -> a.getDate("startdate")).filter(d -> d != null).min(Comparator.naturalOrder())
                    .ifPresent(d -> source.set("acquiredate", d));
            // The parameter is read per organization from app "tcret"; null is treated as false.
            Boolean assertvalueform = (Boolean) SystemParamUtil.getAppParameter("tcret", "assertvalueform", org.getLong("id"));
            source.set(assertvalueform != null && assertvalueform ? "housevalue" : "assertvalue", sumValue(assets));
            // changedate changes only when some asset has a cleaning date; otherwise the stored
            // value stays.
            assets.stream().map(a -> a.getDate("cleaningdate")).filter(d -> d != null).max(Comparator.naturalOrder())
                    .ifPresent(d -> source.set("changedate", DateUtils.getLastDateOfMonth(d)));
            updates.add(source);
        }
        SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
    }

    /**
     * 保存税源时更新资产数据的税源状态：本次关联的资产为已生成（1），原先关联而本次移除的资产恢复为未生成（0）
     */
    public static void updateAssetDataSourceStatus(DynamicObject[] dataEntities, String operation) {
        Set<Long> linked = new HashSet<>();
        Set<Long> released = new HashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            Set<Long> now = assetIds(dataEntity);
            Object pk = dataEntity.getPkValue();
            // A new entity, with a null or "0" key, has no stored version, so it releases nothing.
            DynamicObject stored = pk == null || "0".equals(String.valueOf(pk)) ? null
                    : BusinessDataServiceHelper.loadSingle(pk, dataEntity.getDataEntityType().getName());
            Set<Long> before = stored == null ? new HashSet<>() : assetIds(stored);
            linked.addAll(now);
            // What remains in before are the assets removed by this save.
            before.removeAll(now);
            released.addAll(before);
        }
        // An asset linked by any entity in the batch is not released. For example, if asset A
        // leaves source 1 but joins source 2, A stays "1".
        released.removeAll(linked);
        List<DynamicObject> updates = new ArrayList<>();
        setSourceStatus(linked, "1", updates);
        setSourceStatus(released, "0", updates);
        SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
    }

    private static Set<Long> assetIds(DynamicObject dataEntity) {
        Set<Long> ids = new HashSet<>();
        // An entity without the assetdatas property, or with a null collection, links nothing.
        if (!dataEntity.containsProperty(ASSET_DATAS) || dataEntity.getDynamicObjectCollection(ASSET_DATAS) == null) {
            return ids;
        }
        for (DynamicObject row : dataEntity.getDynamicObjectCollection(ASSET_DATAS)) {
            if (row.getDynamicObject("fbasedataid") != null) {
                ids.add(row.getLong("fbasedataid.id"));
            }
        }
        return ids;
    }

    private static void setSourceStatus(Set<Long> ids, String status, List<DynamicObject> updates) {
        if (ids.isEmpty()) {
            return;
        }
        for (DynamicObject asset : BusinessDataServiceHelper.load(ASSET_DATA, "id,sourcestatus", new QFilter[]{new QFilter("id", "in", ids)})) {
            // Only assets whose status actually changes are queued for saving.
            if (!status.equals(asset.getString("sourcestatus"))) {
                asset.set("sourcestatus", status);
                updates.add(asset);
            }
        }
    }
}
