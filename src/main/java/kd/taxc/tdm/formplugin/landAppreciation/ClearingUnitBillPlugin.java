/*
 * Backs a bill form whose header links an accounting org, a tax org and a status C tax project,
 * and whose room grid (entryentity) is filled from an income book (csfa), from a room list (sgxz),
 * from revenue records (gxfjxx) or by rule evaluation (gxswyt). Toolbar clicks open confirms or
 * lists, and the answers come back through confirmCallBack and closedCallBack, keyed by callback
 * or action id. Those answers are written to rows between beginInit and endInit. After each such
 * batch, controlSftdytEnable re-derives from swyt which rows may edit sftdyt. The page cache entry
 * cancelFlag lets propertyChanged and confirmCallBack change taxproject without
 * beforePropertyChanged asking for confirmation again, and two further entries hold validity
 * ranges that propertyChanged checks for alignment and overlap.
 */
package kd.taxc.tdm.formplugin.landAppreciation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tdm.business.landAppreciation.RuleConfigService;
import kd.taxc.tdm.business.landAppreciation.RulesDto;
import kd.taxc.tdm.common.constant.ClearingUnitConstant;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * @Description 清算单元管理插件
 */
public class ClearingUnitBillPlugin extends AbstractBillPlugIn
        implements BeforeF7SelectListener, AfterF7SelectListener, ClearingUnitConstant {
    /**
     * Used only to record the exceptions that validDateCross and validDate catch.
     */
    private static final Log LOGGER = LogFactory.getLog(ClearingUnitBillPlugin.class);
    private static final String ROOMBASEDATA = "roombasedata";
    private static final String ENTRYENTITY = "entryentity";
    /**
     * Version value that gxfjxx requires of tdm_room_revenue records; only records carrying
     * exactly this version are copied into rows.
     */
    public static final long SJ_VERSIO = 1910963443364622336L;
    public static final String SFTDYT = "sftdyt";
    public static final String SWYT = "swyt";

    /**
     * Each key here gets beforeF7Select. registerListener casts every control to BasedataEdit, so
     * a key added here must be a base-data field on the form.
     */
    List<String> f7Fields = Lists.newArrayList("org", "taxorg", "taxproject", "subbuildingtype", "buildingtype", ROOMBASEDATA);
    /**
     * One service instance per plugin, used by gxswyt to find the project's rule and by
     * setTaxState to evaluate that rule for each row.
     */
    private RuleConfigService ruleConfigService = new RuleConfigService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these six fields are routed through beforeF7Select, so a new lookup field needs its
        // key in f7Fields before its list can be filtered.
        f7Fields.forEach(key -> {
            BasedataEdit edit = this.getControl(key);
            edit.addBeforeF7SelectListener(this);
        });

        // Only the room field gets afterF7Select, which compares the picked room with the rooms on
        // the other rows.
        BasedataEdit roomEdit = this.getControl(ROOMBASEDATA);
        roomEdit.addAfterF7SelectListener(this);


        // Toolbar clicks on this bar arrive in beforeItemClick and itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The sftdyt column is shown only while tdxsytsftscl is set; propertyChanged repeats this
        // whenever the flag is edited.
        Boolean tdxsytsftscl = (Boolean) this.getModel().getValue("tdxsytsftscl");
        this.getView().setVisible(tdxsytsftscl, SFTDYT);
        this.controlSftdytEnable();
        // The labels are rebuilt on each bind because their text comes from the loaded levymethod
        // and applyrate, not from the form layout.
        this.updatePreLabel((String) this.getModel().getValue("levymethod"));
    }

    /**
     * A row may edit sftdyt only when its swyt is un_calc_state, and every other row is locked. In
     * status B or C nothing is touched, so the grid keeps whatever enable state it had. Called
     * after each batch of writes made inside beginInit and endInit.
     */
    private void controlSftdytEnable() {
        String status = (String) this.getModel().getValue("status");
        if (!"B".equals(status) && !"C".equals(status)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
                String swyt = entryEntity.get(rowIndex).getString(SWYT);
                if ("un_calc_state".equals(swyt)) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, SFTDYT);
                } else {
                    this.getView().setEnable(Boolean.FALSE, rowIndex, SFTDYT);
                }
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // Tax org list: the candidates are the default tax org from getToorgs plus the taxpayer
        // org registered for the accounting org in bastax_taxorg, and the list is further narrowed
        // to the ids the tax main data service reports. With no accounting org the lookup is
        // cancelled.
        if ("taxorg".equals(name)) {
            Object org = this.getModel().getValue("org");
            if (null == org) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "ClearingUnitBillPlugin_0", "taxc-tdm-formplugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            List<Long> toorgs = this.getToorgs();

            // A set, so the taxpayer org found below is not listed twice when getToorgs already
            // returned it.
            Set<Long> toorgList = toorgs.stream().collect(Collectors.toSet());

            DynamicObject accountingOrg = (DynamicObject) this.getModel().getValue("org");
            // Looks up the org row flagged istaxpayer for the chosen accounting org; queryOne
            // yields at most one row.
            QFilter[] taxOrgFilter = {(new QFilter("org", "=", accountingOrg.getLong("id"))).and("istaxpayer", "=", "1")};
            DynamicObject taxpayerOrg = QueryServiceHelper.queryOne("bastax_taxorg", "id", taxOrgFilter);
            if (null != taxpayerOrg) {
                toorgList.add(taxpayerOrg.getLong("id"));
            }
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", toorgList));
            qFilters.add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));
        } else if (ROOMBASEDATA.equals(name)) {
            DynamicObject taxproject = (DynamicObject) this.getModel().getValue("taxproject");
            if (taxproject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写税务项目编码。", "ClearingUnitBillPlugin_11", "taxc-tdm-formplugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            Object[] selectids = entryEntity.stream().filter(row -> row.get(ROOMBASEDATA) != null)
                    .map(row -> row.getDynamicObject(ROOMBASEDATA).getLong("id")).toArray();
            QFilter qFilter = new QFilter("status", "=", "C").and(new QFilter("id", "not in", selectids));
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("taxproject", "=", taxproject.get("id")));
            qFilters.add(qFilter);
        } else if ("taxproject".equals(name)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
            if (null == org || null == taxorg) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织和税务组织。", "ClearingUnitBillPlugin_1", "taxc-tdm-formplugin"));
                evt.setCancel(Boolean.TRUE);
                return;
            }
            DynamicObjectCollection taxProjects = this.getTaxProject();
            List<Long> projectIds = taxProjects.stream().map((e) -> {
                return e.getLong("id");
            }).collect(Collectors.toList());
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            qFilters.add(new QFilter("id", "in", projectIds));
        } else if ("buildingtype".equals(name)) {
            String swqsytfl = (String) this.getModel().getValue("swqsytfl");
            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            if ("0".equals(swqsytfl)) {
                qFilters.add(new QFilter("number", "!=", "LVAT-fclx-02"));
            } else if (StringUtil.isEmpty(swqsytfl)) {
                qFilters.add(new QFilter("1", "=", -1));
            }
        } else if ("subbuildingtype".equals(name)) {
            // Sub-types are scoped by both the building type (fclxmc) and the tax authority
            // (group); getFirstSubBuildingType uses the same pair when propertyChanged picks a
            // default.
            DynamicObject buildingType = (DynamicObject) this.getModel().getValue("buildingtype");
            DynamicObject taxAuthority = (DynamicObject) this.getModel().getValue("taxauthority");

            List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
            // With either value missing, the list is filtered on an id equal to null instead of
            // being cancelled, so the lookup still opens.
            if (null == buildingType || null == taxAuthority) {
                qFilters.add(new QFilter("id", "=", null));
                return;
            }

            qFilters.add(new QFilter("fclxmc", "=", buildingType.getLong("id")));
            qFilters.add(new QFilter("group", "=", taxAuthority.getLong("id")));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Only the Save operation is checked and all other operations pass. A bill with no tax org
        // is not blocked here.
        if (args.getSource() instanceof Save) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("taxorg");
            if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。",
                                "ClearingUnitBillPlugin_2",
                                "taxc-tdm-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // csfa, sgxz and gxswyt share the tax project precondition below; plbj and gxfjxx are
        // handled separately after this block.
        String itemKey = evt.getItemKey();
        // 初始化
        if ("csfa".equals(itemKey) ||
                "sgxz".equals(itemKey) ||
                "gxswyt".equals(itemKey)) {
            DynamicObject taxproject = (DynamicObject) this.getModel().getValue("taxproject");
            if (taxproject == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写税务项目编码。", "ClearingUnitBillPlugin_11", "taxc-tdm-formplugin"));
                return;
            }
            long projectId = taxproject.getLong("id");
            // 创建方案
            if ("csfa".equals(itemKey)) {
                // The callback id csfa leads confirmCallBack to open tcept_sel_inc_draft.
                // closedCallBack routes that form's return to csfa(pk), which replaces all grid
                // rows.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("csfa", this);
                this.getView().showConfirm(ResManager.loadKDString("继续操作将清空列表中已有房间信息，是否继续？", "ClearingUnitBillPlugin_12", "taxc-tdm-formplugin"), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap(), "");
            }
            if ("sgxz".equals(itemKey)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                // Rooms already on the grid are excluded from the list, so sgxz normally receives
                // new rooms only; sgxz still drops known rooms itself.
                Object[] selectids = entryEntity.stream().filter(row -> row.get(ROOMBASEDATA) != null)
                        .map(row -> row.getDynamicObject(ROOMBASEDATA).getLong("id")).toArray();
                Map<String, Object> map = new HashMap<>();
                QFilter qFilter = new QFilter("status", "=", "C").and(new QFilter("id", "not in",
                        selectids));
                // showF7BillList registers the close callback with the action id bastax_room,
                // which closedCallBack routes to sgxz.
                showF7BillList(ShowType.Modal, "bastax_room", this.getView(),  map, ResManager.loadKDString("请选择房间。", "ClearingUnitBillPlugin_13", "taxc-tdm-formplugin"), this, new QFilter("taxproject", "=", projectId), qFilter);
            } else if("gxswyt".equals(itemKey)) {
                DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
                if (taxorg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先填写税务组织。", "ClearingUnitBillPlugin_14", "taxc-tdm-formplugin"));
                    return;
                }
                // The header tax org is the org passed to queryOneFitRuleByProject.
                gxswyt(projectId, taxorg.getLong("id"));
            }
        }

        if ("plbj".equals(itemKey)) {
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // A batch edit needs at least one selected row. The two header values are passed to
            // tdm_tdzzsxm_plbj as custom params, and closedCallBack hands its result to plbj,
            // which writes to the rows selected at that time.
            if (selectRows != null && selectRows.length != 0) {
                Map<String, Object> map = new HashMap<>();
                String swqsytfl = (String) getModel().getValue("swqsytfl");
                Boolean tdxsytsftscl = (Boolean) getModel().getValue("tdxsytsftscl");
                map.put("swqsytfl", swqsytfl);
                map.put("tdxsytsftscl", tdxsytsftscl);
                PageShowCommon.showForm(ShowType.Modal, "tdm_tdzzsxm_plbj", this.getView(), map, this);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择要编辑的房间。", "ClearingUnitBillPlugin_15", "taxc-tdm-formplugin"));
            }
        } else if ("gxfjxx".equals(itemKey)) {
            this.gxfjxx();
        }
    }

    /**
     * 更新税务业态
     */
    private void gxswyt(long projectId, long orgid) {
        // Finds the one rule that fits the tax org and project, loads its conditions, and applies
        // setTaxState to the selected rows, or to every row when none is selected. When no rule
        // fits, conditions stays null, every setTaxState call returns at once, and the only
        // message is that no project rule is usable. Nothing happens on an empty grid.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryEntity.size() == 0) {
            return;
        }
        // May return null; the Optional below turns that into null conditions instead of calling
        // loadRuleConfig with null.
        DynamicObject usableRule = ruleConfigService.queryOneFitRuleByProject(orgid, projectId);
        List<String> noStateRooms = new ArrayList<>();
        List<String> multiStateRooms = new ArrayList<>();
        List<RulesDto> conditions = Optional.ofNullable(usableRule).map(s -> ruleConfigService.loadRuleConfig(usableRule)).orElse(null);

        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();

        // The rows are written between beginInit and endInit. setTaxState sets sftdyt with swyt;
        // the sftdyt enable state and the grid are then refreshed explicitly, not left to the swyt
        // handler in propertyChanged.
        this.getModel().beginInit();
        // Selected rows take precedence; with no selection every row is evaluated.
        if (selectRows == null || selectRows.length == 0) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                this.setTaxState(conditions, row, i, noStateRooms, multiStateRooms);
            }
        } else {
            for (int i : selectRows) {
                DynamicObject row = entryEntity.get(i);
                this.setTaxState(conditions, row, i, noStateRooms, multiStateRooms);
            }
        }

        // Messages are gathered in order: rooms with no state, the missing-rule note, rooms with
        // several states, each ending with a newline. Nothing is shown when all three are empty.
        StringBuilder tips = new StringBuilder();
        if (!noStateRooms.isEmpty()) {
            // 0个标签
            tips.append(noStateRooms.toString()).
                    append(ResManager.loadKDString("税务业态判断为空。", "ClearingUnitBillPlugin_16", "taxc-tdm-formplugin")).
                    append("\n");
        }
        if (conditions == null || conditions.isEmpty()) {
            tips.append(ResManager.loadKDString("无可用的项目规则。", "ClearingUnitBillPlugin_17", "taxc-tdm-formplugin")).
                    append("\n");
        }
        if (!multiStateRooms.isEmpty()) {
            // 多个标签
            tips.append(multiStateRooms.toString()).
                    append(ResManager.loadKDString("税务业态判断为多个值，系统赋值为空。", "ClearingUnitBillPlugin_18", "taxc-tdm-formplugin")).
                    append("\n");
        }

        if (StringUtil.isNotEmpty(tips.toString())) {
            // Only the Cancel button is relabelled, and the toast confirm has no callback, so
            // closing it triggers nothing further.
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "ClearingUnitBillPlugin_19", "taxc-tdm-formplugin"));
            tips.append(ResManager.loadKDString("请手工编辑税务业态。", "ClearingUnitBillPlugin_20", "taxc-tdm-formplugin"));
            this.getView().showConfirm(ResManager.loadKDString("错误提示", "ClearingUnitBillPlugin_21", "taxc-tdm-formplugin"),
                    tips.toString(),
                    MessageBoxOptions.Toast,
                    ConfirmTypes.Default,
                    null, btnNameMaps, null);
        }

        // endInit comes after the message is queued. controlSftdytEnable and updateView must
        // follow it so the grid shows the new swyt and sftdyt values with matching cell locks.
        this.getModel().endInit();
        controlSftdytEnable();

        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * 设置税务业态
     */
    private void setTaxState(List<RulesDto> conditions, DynamicObject row, int index,
                             List<String> noStateRooms, List<String> multiStateRooms) {
        // Null or empty conditions mean there is no rule: the row is left untouched and nothing is
        // recorded for it.
        if (conditions == null || conditions.isEmpty()) {
            return;
        }
        // The row's xsyt id, total (zj), area (mj), kszc and qyrq are the inputs the rule
        // conditions are tested against.
        Long xsytId = (Long) row.get("xsyt.id");
        BigDecimal hz = row.getBigDecimal("zj");
        BigDecimal jzmj = row.getBigDecimal("mj");
        String kszc = row.getString("kszc");
        Date qyrq = row.getDate("qyrq");
        // Unit price is zj divided by mj to two decimals, half-up. For example zj 1000000 with mj
        // 88 gives 11363.636..., passed as 11363.64. A missing or non-positive area gives a price
        // of zero instead of a division error.
        BigDecimal price = (jzmj == null || jzmj.compareTo(BigDecimal.ZERO) <= 0)
                ? BigDecimal.ZERO : hz.divide(jzmj, 2, BigDecimal.ROUND_HALF_UP);

        // Every call from this class passes zero as the final argument.
        List<String> taxstates = ruleConfigService.getSaleStateByRuleConfig(xsytId, kszc, qyrq, conditions,
                jzmj, hz, price, BigDecimal.ZERO);

        // The rule is evaluated even for a row without a room, but such a row is neither written
        // nor named in any message.
        if (row.get(ROOMBASEDATA) == null) {
            return;
        }
        String roomName = row.getString("roombasedata.name");
        // Only a single matching state is written to swyt, with sftdyt by the swyt handler's rule.
        // An empty result or several results leave the row's current swyt as it is, and the room
        // name is collected for the message.
        if (taxstates == null || taxstates.isEmpty()) {
            // 0个标签
            noStateRooms.add(roomName);

        } else if (taxstates.size() == 1) {
            // Example: a single result un_calc_state writes swyt un_calc_state and sftdyt no,
            // while any other single result writes that state and sftdyt yes.
            this.getModel().setValue(SWYT, taxstates.get(0), index);
            this.getModel().setValue(SFTDYT, "un_calc_state".equals(taxstates.get(0)) ? "no" : "yes", index);

        } else {
            // 多个标签
            multiStateRooms.add(roomName);
        }
    }


    /**
     * 更新房间信息
     */
    private void gxfjxx() {
        // An empty grid means nothing to update and no message.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        if (entryEntity.size() == 0) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // Room ids go into a set, so two rows holding the same room share one query key and are
        // both updated from the same record.
        HashSet<Long> fjbaseDatas = new HashSet<>();
        // Same scope rule as gxswyt: the selected rows, or every row when nothing is selected.
        if (selectRows == null || selectRows.length == 0) {
            for (DynamicObject row : entryEntity) {
                DynamicObject value = row.getDynamicObject(ROOMBASEDATA);
                if (value != null) {
                    fjbaseDatas.add(value.getLong("id"));
                }
            }
        } else {
            IDataModel model = this.getModel();
            for (int selectRow : selectRows) {
                DynamicObject value = (DynamicObject) model.getValue(ROOMBASEDATA, selectRow);
                if (value != null) {
                    fjbaseDatas.add(value.getLong("id"));
                }
            }
        }
        QFilter qFilter = new QFilter("version", "=", SJ_VERSIO);

        // Only revenue records of the SJ_VERSIO version count. A room with no such record keeps
        // its current values and is reported by showMsg.
        DynamicObjectCollection romeIncomes = QueryServiceHelper.query("tdm_room_revenue", "room,version,fxsyt,kszc,jzmj,hz,qyrq",
                new QFilter[]{new QFilter("room", "in", fjbaseDatas), qFilter});
        // Grouped by room because several records may exist for one room; updateRowInfo uses only
        // the first record of each group, in query order.
        Map<Object, List<DynamicObject>> romeIncomeMap = romeIncomes.stream().collect(Collectors.groupingBy(income ->
                income.get("room")));
        this.getModel().beginInit();
        ArrayList<String> roomNo = new ArrayList<>();
        if (selectRows == null || selectRows.length == 0) {
            for (int i = 0; i < entryEntity.size(); i++) {
                // 获取 roombasedata
                DynamicObject roombasedata = (DynamicObject) this.getModel().getValue(ROOMBASEDATA, i);
                this.updateRowInfo(roombasedata, romeIncomeMap, i, roomNo);
            }
        } else {
            for (int selectRow : selectRows) {
                // 获取 roombasedata
                DynamicObject roombasedata = (DynamicObject) this.getModel().getValue(ROOMBASEDATA, selectRow);
                this.updateRowInfo(roombasedata, romeIncomeMap, selectRow, roomNo);
            }
        }
        this.getModel().endInit();
        // The message lists the roomno of each room that had no revenue record; rows with no room
        // are skipped silently.
        this.showMsg(roomNo);
        this.getView().updateView(ENTRYENTITY);
    }

    private void updateRowInfo(DynamicObject roombasedata, Map<Object, List<DynamicObject>> romeIncomeMap,
                               int rowIndex, List<String> roomnames) {
        // A row without a room is ignored and does not appear in the message.
        if (roombasedata != null) {
            Object id = roombasedata.get("id");
            // 从 romeIncomeMap 中查找对应的 room 信息
            if (romeIncomeMap.containsKey(id)) {
                // 将 romeIncome 的字段设置到对应的行中
                List<DynamicObject> objects = romeIncomeMap.get(id);
                // Only the first record for the room is copied: fxsyt to xsyt, kszc to kszc, jzmj
                // to mj, hz to zj and qyrq to qyrq.
                DynamicObject romeIncome = objects.get(0);
                this.getModel().setValue("xsyt", romeIncome.get("fxsyt"), rowIndex);
                this.getModel().setValue("kszc", romeIncome.get("kszc"), rowIndex);
                BigDecimal jzmj = romeIncome.getBigDecimal("jzmj");
                this.getModel().setValue("mj", jzmj, rowIndex);
                BigDecimal hz = romeIncome.getBigDecimal("hz");
                this.getModel().setValue("zj", hz, rowIndex);
                // dj is hz over jzmj to two decimals, half-up; for example hz 2400000 with jzmj
                // 120 gives 20000.00. An area of exactly zero gives zero, and any other area,
                // negative included, is divided.
                BigDecimal dj = jzmj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : hz.divide(jzmj, 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("dj", dj, rowIndex);
                this.getModel().setValue("qyrq", romeIncome.get("qyrq"), rowIndex);
            } else {
                // Collected by roomno rather than by name, for showMsg.
                roomnames.add(roombasedata.getString("roomno"));
            }
        }
    }

    /**
     * Opens a multi-select lookup list over pageName in the bos_listf7 form, sized 1000 by 600,
     * with up to two extra filters. The close callback's action id is pageName itself, so
     * closedCallBack needs a branch keyed by the same string for the selection to be used; for
     * bastax_room that branch is sgxz.
     */
    public static void showF7BillList(ShowType showType, String pageName, IFormView view, Map<String, Object> customParams, String title, IFormPlugin plugin, QFilter filter, QFilter qFilter) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(pageName);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setLookUp(true);
        // A null map is replaced by an empty one instead of being passed on.
        if (customParams == null) {
            listShowParameter.setCustomParams(new HashMap());
        } else {
            listShowParameter.setCustomParams(customParams);
        }

        // Each filter is optional, and a null one is simply not added.
        if (filter != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(filter);
        }

        if (qFilter != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }

        listShowParameter.getOpenStyle().setShowType(showType);
        if (title != null) {
            listShowParameter.setCaption(title);
        }

        // Bound to the given plugin, so the result returns to that plugin's closedCallBack.
        listShowParameter.setCloseCallBack(new CloseCallBack(plugin, pageName));
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("600");
        styleCss.setWidth("1000");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

        view.showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        // Action ids are compared ignoring case; any other id gets only the superclass handling.
        if (StringUtils.equalsIgnoreCase(actionId, "tcept_sel_inc_draft")) {
            Object pk = closedCallBackEvent.getReturnData();
            this.csfa(pk);
        } else if (StringUtils.equalsIgnoreCase(actionId, "bastax_room")) {
            Object pk = closedCallBackEvent.getReturnData();
            this.sgxz(pk);
        } else if (StringUtils.equalsIgnoreCase(actionId, "tdm_tdzzsxm_plbj")) {
            Object pk = closedCallBackEvent.getReturnData();
            this.plbj(pk);
        }
    }

    /**
     * 批量编辑
     */
    private void plbj(Object returnData) {
        // Expects a map whose editfields entry names the grid field to change and whose entry
        // under that name holds the new value. Example: {editfields: swyt, swyt: un_calc_state}
        // sets swyt to un_calc_state and sftdyt to no on every selected row. Any other return
        // type, or an empty value, changes nothing.
        if (returnData instanceof Map) {
            Map<String, String> map = (Map<String, String>) returnData;
            String editfields = map.get("editfields");
            String value = map.get(editfields);
            if (StringUtils.isNotEmpty(value)) {
                EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
                // The rows selected when the dialog closes are the ones edited; with no selection
                // nothing is written.
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows != null && selectRows.length > 0) {
                    this.getModel().beginInit();

                    for (int selectRow : selectRows) {
                        // sftdyt is written only on rows whose swyt is un_calc_state, the same
                        // rows controlSftdytEnable leaves editable; the other rows keep their
                        // value.
                        if (SFTDYT.equals(editfields)) {
                            Object swyt = this.getModel().getValue(SWYT, selectRow);
                            if ("un_calc_state".equals(swyt)) {
                                this.getModel().setValue(editfields, value, selectRow);
                            }
                        } else {
                            this.getModel().setValue(editfields, value, selectRow);
                            // A batch edited swyt sets sftdyt by the swyt handler's rule.
                            if (SWYT.equals(editfields)) {
                                this.getModel().setValue(SFTDYT, "un_calc_state".equals(value) ? "no" : "yes", selectRow);
                            }
                        }
                    }
                    this.getModel().endInit();
                    // The cell locks are re-derived after the init block, as gxswyt does.
                    controlSftdytEnable();
                    this.getView().updateView(ENTRYENTITY);
                }
            }
        }
    }

    /**
     * 手工选择房间：将列表中尚未存在的房间新增到分录
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void sgxz(Object pk) {

        // An empty return, such as a lookup closed without a choice, leaves the grid unchanged.
        if (ObjectUtils.isEmpty(pk)) {
            return;
        }
        if (pk instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection ids = (ListSelectedRowCollection) pk;
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

            // Rows without a room are skipped when the set of rooms already present is built.
            Set<Long> existingRoomIds = entryEntity.stream().filter(row -> row.get(ROOMBASEDATA) != null)
                    .map(row -> row.getDynamicObject(ROOMBASEDATA).getLong("id")).collect(Collectors.toSet());
            // Keeps the selection order and drops rooms already on the grid. Example: picking
            // three rooms, one of which is already a row, adds two rows.
            List<Object> addList = ids.stream().filter(item -> !existingRoomIds.contains(item.getPrimaryKeyValue()))
                    .map(item -> item.getPrimaryKeyValue()).collect(Collectors.toList());
            int size = addList.size();
            if (size > 0) {
                this.getModel().beginInit();
                // batchCreateNewEntryRow returns the indexes of the new rows, so values are
                // written to entryentities[i] and not to i.
                int[] entryentities = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
                for (int i = 0; i < size; i++) {
                    Object roomId = addList.get(i);
                    this.getModel().setValue(ROOMBASEDATA, roomId, entryentities[i]);
                    // fjly sgcj marks rows added by hand, the same value propertyChanged writes
                    // when a room is edited in a cell; csfa writes csfa instead.
                    this.getModel().setValue("fjly", "sgcj", entryentities[i]);
                }
                this.getModel().endInit();
                controlSftdytEnable();
                this.getView().updateView(ENTRYENTITY);
            }
        }
    }

    /**
     * 创建方案
     */
    private void csfa(Object pk) {

        // A cancelled draft selection returns nothing and leaves the rows as they are.
        if (ObjectUtils.isEmpty(pk)) {
            return;
        }

        Boolean tdxsytsftscl = (Boolean) this.getModel().getValue("tdxsytsftscl");

        // Loads the full income book so its entry rows and their room references can be read.
        DynamicObject incomeBook = BusinessDataServiceHelper.loadSingle(pk, "tcept_income_book");
        DynamicObjectCollection entryentity = incomeBook.getDynamicObjectCollection("entryentity");
        String sstdzzsfq = (String) this.getModel().getValue("sstdzzsfq");
        // Objects.equals keeps book rows whose clearperiod matches the bill's sstdzzsfq, including
        // the case where both are null.
        List<DynamicObject> list = entryentity.stream().filter(row -> Objects.equals(row.getString("clearperiod"), sstdzzsfq)).collect(Collectors.toList());
        int size = list.size();
        // Existing grid rows are deleted only when at least one book row matches; with no match
        // the grid is kept.
        if (size > 0) {
            ArrayList<Object> fjbaseDatas = new ArrayList<>();
            this.getModel().beginInit();

            // Deleting first makes the new rows the whole grid, one row per matching book row.
            this.getModel().deleteEntryData(ENTRYENTITY);
            int[] entryentities = this.getModel().batchCreateNewEntryRow(ENTRYENTITY, size);
            for (int i = 0; i < size; i++) {
                DynamicObject bookRow = list.get(i);
                int rowIndex = entryentities[i];
                this.getModel().setValue(ROOMBASEDATA, bookRow.get(ROOMBASEDATA), rowIndex);
                this.getModel().setValue(SWYT, bookRow.get("taxstate"), rowIndex);
                this.getModel().setValue("fjly", "csfa", rowIndex);
                DynamicObject roombasedata = bookRow.getDynamicObject(ROOMBASEDATA);
                if (roombasedata != null) {
                    fjbaseDatas.add(roombasedata.get("id"));
                }
                // 一房间一行

                this.getModel().setValue("xsyt", bookRow.get("salestate"), rowIndex);
                this.getModel().setValue("kszc", bookRow.get("holdstate"), rowIndex);
                BigDecimal jzmj = bookRow.getBigDecimal("floorarea");
                this.getModel().setValue("mj", jzmj, rowIndex);
                BigDecimal hz = bookRow.getBigDecimal("goodsvalue");
                this.getModel().setValue("zj", hz, rowIndex);
                // Same dj formula as updateRowInfo: goodsvalue over floorarea, two decimals,
                // half-up, and zero when the area is exactly zero.
                BigDecimal dj = jzmj.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : hz.divide(jzmj, 2, BigDecimal.ROUND_HALF_UP);
                this.getModel().setValue("dj", dj, rowIndex);

                this.getModel().setValue("qyrq", bookRow.get("signingdate"), rowIndex);

                // With tdxsytsftscl set, sftdyt is no for taxstate un_calc_state and yes
                // otherwise; with the flag cleared every row gets no.
                String sftdyt = tdxsytsftscl ? ("un_calc_state".equals(bookRow.get("taxstate"))) ? "no" : "yes" : "no";
                this.getModel().setValue(SFTDYT, sftdyt, rowIndex);

            }
            this.getModel().endInit();
            // The locks are re-derived after endInit because the swyt writes above run inside the
            // init block.
            this.controlSftdytEnable();

            this.getView().updateView(ENTRYENTITY);

        } else if (entryentity.size() > 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("《项目征收信息》中的“所属土地增值税分期”选择错误，请重新选择后再归集房间。",
                    "ClearingUnitBillPlugin_32",
                    "taxc-tdm-formplugin"));
        }
    }

    /**
     * Shows nothing for an empty list. Otherwise one toast lists every collected room number in
     * list form, with the Cancel button relabelled and no callback.
     */
    private void showMsg(ArrayList<String> roomNo) {
        if (roomNo.size() > 0) {
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("关闭", "ClearingUnitBillPlugin_19", "taxc-tdm-formplugin"));
            String tips = String.format(ResManager.loadKDString("%s房间未维护实际版《房间收入信息》，更新失败。",
                    "ClearingUnitBillPlugin_33",
                    "taxc-tdm-formplugin"), roomNo.toString());
            this.getView().showConfirm(ResManager.loadKDString("错误提示", "ClearingUnitBillPlugin_21", "taxc-tdm-formplugin"),
                    tips,
                    MessageBoxOptions.Toast,
                    ConfirmTypes.Default,
                    null, btnNameMaps, null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill defaults taxorg to the single tax org getToorgs may return; with none, the
        // field stays empty.
        List<Long> toorgs = this.getToorgs();
        if (toorgs.size() > 0) {
            this.getModel().setValue("taxorg", toorgs.get(0));
        }

        // 默认有效期起为当前月或季的第一天
        initYzlwhStart();
    }

    /**
     * Fills missing start dates on the rows present when the bill is created: expirationstart on
     * prepaymentinfo and yxqq on yjwhentryentity. month gives the first day of the current month,
     * season gives the first day of the current season, and any other paymentdeadline leaves them
     * empty. Values already set are kept, and the rows are changed directly on the data objects
     * instead of through setValue.
     */
    private void initYzlwhStart() {

        String paymentdeadline = (String) this.getModel().getValue("paymentdeadline");
        // 项目征收
        DynamicObjectCollection prepaymentinfo = this.getModel().getEntryEntity("prepaymentinfo");
        for (DynamicObject dynamicObject : prepaymentinfo) {
            Date expirationstart = dynamicObject.getDate("expirationstart");
            if (expirationstart == null) {
                if ("month".equals(paymentdeadline)) {
                    dynamicObject.set("expirationstart", DateUtils.getFirstDateOfMonth(new Date()));
                } else if ("season".equals(paymentdeadline)) {
                    dynamicObject.set("expirationstart", DateUtils.getFirstDateOfSeason(new Date()));
                }
            }
        }

        // 预征计征依据确定方法
        DynamicObjectCollection yjwhentryentity = this.getModel().getEntryEntity("yjwhentryentity");
        for (DynamicObject dynamicObject : yjwhentryentity) {
            Date expirationstart = dynamicObject.getDate("yxqq");
            if (expirationstart == null) {
                if ("month".equals(paymentdeadline)) {
                    dynamicObject.set("yxqq", DateUtils.getFirstDateOfMonth(new Date()));
                } else if ("season".equals(paymentdeadline)) {
                    dynamicObject.set("yxqq", DateUtils.getFirstDateOfSeason(new Date()));
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Rows added later get their defaults here. The start-date rule is the same as in
        // initYzlwhStart, but these values are written with setValue.
        String name = e.getEntryProp().getName();
        if ("prepaymentinfo".equals(name)) {
            String paymentdeadline = (String) this.getModel().getValue("paymentdeadline");
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                if ("month".equals(paymentdeadline)) {
                    this.getModel().setValue("expirationstart", DateUtils.getFirstDateOfMonth(new Date()),
                            rowDataEntity.getRowIndex());
                } else if ("season".equals(paymentdeadline)) {
                    this.getModel().setValue("expirationstart", DateUtils.getFirstDateOfSeason(new Date()),
                            rowDataEntity.getRowIndex());
                }
            }
        } else if (ENTRYENTITY.equals(name)) {
            // New grid rows start with sftdyt locked; it is unlocked only when swyt becomes
            // un_calc_state.
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                this.getView().setEnable(Boolean.FALSE, rowDataEntity.getRowIndex(), SFTDYT);
            }
        } else if ("yjwhentryentity".equals(name)) {
            String paymentdeadline = (String) this.getModel().getValue("paymentdeadline");
            for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                if ("month".equals(paymentdeadline)) {
                    this.getModel().setValue("yxqq", DateUtils.getFirstDateOfMonth(new Date()),
                            rowDataEntity.getRowIndex());
                } else if ("season".equals(paymentdeadline)) {
                    this.getModel().setValue("yxqq", DateUtils.getFirstDateOfSeason(new Date()),
                            rowDataEntity.getRowIndex());
                }
            }
        }
    }

    /**
     * Returns at most one id: the default tax org that OrgCheckUtil.setDefaultOrg picks from the
     * tax orgs linked to the accounting org as of now. It is kept only when OrgCheckUtil.check
     * returns false for it and isTaxcMainByOrgIdAndIsTaxpayer returns true data. An empty list
     * means there is no default.
     */
    private List<Long> getToorgs() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        List<Long> toorgs = new ArrayList<>();
        if (null != org) {
            List<Long> taxOrgIDs = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(org.getLong("id"), new Date());
            Long orgid = OrgCheckUtil.setDefaultOrg(null, org.getLong("id"), taxOrgIDs);
            if (orgid != null) {
                String appid = this.getView().getFormShowParameter().getAppId();
                if (!OrgCheckUtil.check(this.getView(), orgid.toString(), appid, null)) {

                    Boolean approve = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData();
                    if (approve) {
                        toorgs.add(orgid);
                    }
                }
            }
        }

        return toorgs;
    }

    /**
     * Returns the ids of status C tax projects of the chosen org and tax org pair. When either org
     * is missing it returns an empty collection, not null, so callers can stream the result
     * directly.
     */
    private DynamicObjectCollection getTaxProject() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxorg = (DynamicObject) this.getModel().getValue("taxorg");
        if (null != org && null != taxorg) {
            QFilter[] qFilters = {(new QFilter("org", "=", org.getLong("id"))).
                    and("taxorg", "=", taxorg.getLong("id")).
                    and("status", "=", "C")};
            return QueryServiceHelper.query("bastax_taxproject", "id", qFilters);
        }
        return new DynamicObjectCollection();
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // 修改税务项目时，确认后清空下方区域，取消则还原原值
        if ("taxproject".equals(fieldKey)) {
            // Only the first change set entry is read, as for a header field.
            Object oldProject = e.getChangeSet()[0].getOldValue();
            Object newProject = e.getChangeSet()[0].getNewValue();
            // Clearing the project asks nothing and only clears taxaddress here.
            if (null != oldProject && null == newProject) {
                this.getModel().setValue("taxaddress", null);
                return;
            }

            // cancelFlag is Boolean.TRUE while propertyChanged clears taxproject after a tax org
            // change and while confirmCallBack restores the old project; in those cases no confirm
            // is shown. A first choice, with no old project, is also not confirmed.
            String cancelFlag = getPageCache().get("cancelFlag");
            boolean modifyExistBill = !"Boolean.TRUE".equals(cancelFlag) && oldProject != null;
            if (modifyExistBill && !newProject.equals(oldProject)) {
                Map<String, Object> map = new HashMap<>();
                // The old project id, number, name and address are serialized as the confirm's
                // custom value so the cancel branch of confirmCallBack can put them back.
                map.put("taxproject", ((DynamicObject) oldProject).getString("id"));
                map.put("number", this.getModel().getValue("number"));
                map.put("name", String.valueOf(this.getModel().getValue("name")));
                map.put("address", this.getModel().getValue("address"));
                String jsonString = JSON.toJSONString(map);
                String msg = ResManager.loadKDString("下方区域所有内容会被清空，是否继续操作？", "ClearingUnitBillPlugin_3", "taxc-tdm-formplugin");
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener, new HashMap(), jsonString);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        // Read once for the validDate calls on the two date-ranged entries.
        String paymentdeadline = (String) this.getModel().getValue("paymentdeadline");

        // 核算组织变更，带出默认税务组织并清空税务项目
        if ("org".equals(fieldKey)) {
            // Setting taxorg here runs the taxorg branch below, which also clears taxproject.
            List<Long> toorgs = this.getToorgs();
            this.getModel().setValue("taxorg", toorgs.size() > 0 ? toorgs.get(0) : null);
            this.getModel().setValue("taxproject", null);
            return;
        }

        // 切换税务组织，清空税务项目字段
        if ("taxorg".equals(fieldKey)) {
            // The flag is raised only around this clear and lowered right after it, so later
            // project changes are confirmed again.
            getPageCache().put("cancelFlag", "Boolean.TRUE");
            this.getModel().setValue("taxproject", null);
            getPageCache().put("cancelFlag", "Boolean.FALSE");
            return;
        }


        if (ROOMBASEDATA.equals(fieldKey)) {
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                // Any room change in a grid cell marks the row as hand-picked with fjly sgcj.
                this.getModel().setValue("fjly", "sgcj", rowIndex);
            }
        }

        if (SWYT.equals(fieldKey)) {
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                String newValue = (String) changeData.getNewValue();


                // Example: swyt un_calc_state unlocks sftdyt and sets it to no, while any other
                // value sets yes and locks the cell. Rows written inside beginInit get their locks
                // from controlSftdytEnable instead.
                if ("un_calc_state".equals(newValue)) {
                    this.getView().setEnable(Boolean.TRUE, rowIndex, SFTDYT);
                    this.getModel().setValue(SFTDYT, "no", rowIndex);
                } else {
                    this.getModel().setValue(SFTDYT, "yes", rowIndex);
                    this.getView().setEnable(Boolean.FALSE, rowIndex, SFTDYT);
                }
            }
        }

        if ("tdxsytsftscl".equals(fieldKey)) {
            Boolean tdxsytsftscl = (Boolean) this.getModel().getValue("tdxsytsftscl");
            this.getView().setVisible(tdxsytsftscl, SFTDYT);
            // Turning the flag off resets every row's sftdyt from its swyt by the same rule;
            // turning it on only shows the column.
            if (!tdxsytsftscl) {
                int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
                for (int i = 0; i < entryRowCount; i++) {
                    Object swyt = this.getModel().getValue(SWYT, i);
                    if ("un_calc_state".equals(swyt)) {
                        this.getModel().setValue(SFTDYT, "no", i);
                    } else {
                        this.getModel().setValue(SFTDYT, "yes", i);
                    }
                }
            }

        }

        // Both flags are fully handled above.
        if ("swqsytfl".equals(fieldKey) || "tdxsytsftscl".equals(fieldKey)) {
            return;
        }

        /*
         * 结束时间不能比开始时间早
         */
        int rowIndex;
        // Runs only once an end date exists, so a start date change with no end date is not
        // checked.
        if (("startdate".equals(fieldKey) || "enddate".equals(fieldKey))
                && null != this.getModel().getValue("enddate")) {
            Date startDate = (Date) this.getModel().getValue("startdate");
            Date endDate = (Date) this.getModel().getValue("enddate");
            if (null == startDate) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“项目建设开始时间”字段。", "ClearingUnitBillPlugin_4", "taxc-tdm-formplugin"));
                this.clearValue("enddate");
                return;
            }
            // endDate is tested against the day before startDate, with no upper bound. On failure
            // a changed start date is reverted to its old value and a changed end date is cleared.
            if (!DateUtils.isEffectiveDate(endDate, DateUtils.addDay(startDate, -1), null)) {
                this.getView().showErrorNotification(ResManager.loadKDString("项目建设结束时间不得早于开始时间。", "ClearingUnitBillPlugin_5", "taxc-tdm-formplugin"));
                if ("startdate".equals(fieldKey)) {
                    Date oldDate = (Date) e.getChangeSet()[0].getOldValue();
                    this.getModel().setValue("startdate", oldDate);
                } else {
                    this.clearValue("enddate");
                }
                return;
            }
        }

        // yjwhentryentity ranges: the edited row is first checked by validDate, and only if it
        // passes are all rows of the entry compared pairwise for overlap, with no grouping key.
        if ("yxqq".equals(fieldKey) || "yxqz".equals(fieldKey)) {
            rowIndex = e.getChangeSet()[0].getRowIndex();
            Date startDate = (Date) getModel().getValue("yxqq", rowIndex);
            Date endDate = (Date) getModel().getValue("yxqz", rowIndex);

            boolean isStart = "yxqq".equals(fieldKey);

            if (validDate(isStart, paymentdeadline, startDate, endDate)) {
                validDateCross("yjwhentryentity", "yxqq", "yxqz", null);
            }
            return;
        }

        // Same for prepaymentinfo, except that overlap is checked only between rows with the same
        // buildingtype.id.
        if ("expirationstart".equals(fieldKey) || "expirationend".equals(fieldKey)) {
            rowIndex = e.getChangeSet()[0].getRowIndex();
            Date startDate = (Date) getModel().getValue("expirationstart", rowIndex);
            Date endDate = (Date) getModel().getValue("expirationend", rowIndex);

            boolean isStart = "expirationstart".equals(fieldKey);
            if (validDate(isStart, paymentdeadline, startDate, endDate)) {
                validDateCross("prepaymentinfo", "expirationstart", "expirationend", "buildingtype.id");
            }
            return;
        }


        // 税务项目变更时带出项目信息
        if ("taxproject".equals(fieldKey)) {
            // Clearing the project is handled in beforePropertyChanged; only a new project pulls
            // its details.
            if (null != this.getModel().getValue("taxproject")) {
                this.setProjectInfo();
            }
            return;
        }

        // 计征方法切换联动适用税率
        if ("levymethod".equals(fieldKey)) {
            String method = (String) this.getModel().getValue("levymethod");
            // general maps to applyrate nine and simple to five, and any other method keeps the
            // current rate. The labels are rebuilt after the rate is set because updatePreLabel
            // reads applyrate from the model.
            if ("general".equals(method)) {
                this.getModel().setValue("applyrate", "nine");
            } else if ("simple".equals(method)) {
                this.getModel().setValue("applyrate", "five");
            }
            this.updatePreLabel((String) this.getModel().getValue("levymethod"));
        }

        // 主税务机关
        if ("taxauthority".equals(fieldKey)) {
            // 修改税务机关将清空项目征收信息中的子房产类型和预征率
            DynamicObjectCollection entries = this.getModel().getEntryEntity("prepaymentinfo");
            // Sub-types are scoped by authority in beforeF7Select, so every row's sub-type and
            // rate are dropped, written on the row objects directly, with the entry view refreshed
            // by hand.
            entries.stream().forEach((info) -> {
                info.set("subbuildingtype", null);
                info.set("prelevyrate", null);
            });
            this.getView().updateView("prepaymentinfo");
            return;
        }

        // 房产类型变更时清空预征率并带出首个子房产类型
        if ("buildingtype".equals(fieldKey)) {
            // Setting subbuildingtype runs the branch below, which fills prelevyrate from the
            // sub-type's yzl whenever a default sub-type is found.
            this.getModel().setValue("prelevyrate", null);
            this.getModel().setValue("subbuildingtype", this.getFirstSubBuildingType());
            return;
        }

        // 子房产类型联动带回预征率
        if ("subbuildingtype".equals(fieldKey)) {
            DynamicObject subBuilding = (DynamicObject) this.getModel().getValue("subbuildingtype");
            if (null == subBuilding) {
                return;
            }
            // prelevyrate comes from the sub-type's yzl; clearing the sub-type leaves the rate as
            // it is.
            this.getModel().setValue("prelevyrate", subBuilding.getBigDecimal("yzl"));
            return;
        }


    }

    /**
     * Builds two formula labels. prerate comes from the first general tpo_tcvat_prerate entry
     * whose taxmethod matches (general maps to normal, simple to simple) and whose subname equals
     * the localized text, with 0% as the default. applyrate is 9% for nine, 5% for five and 0%
     * otherwise. Example: general with applyrate nine and no prerate record gives 9% in both
     * labels and 0% as the second rate.
     */
    private void updatePreLabel(String method) {
        String prerate = "0%";
        String filtername = ResManager.loadKDString("销售自行开发房地产", "ClearingUnitBillPlugin_36", "taxc-tdm-formplugin");
        String filterMethod = "";
        if ("general".equals(method)) {
            filterMethod = "normal";
        } else if ("simple".equals(method)) {
            filterMethod = "simple";
        }
        // An unknown or empty method skips the query and keeps prerate at 0%.
        if (filterMethod.length() > 0) {
            QFilter qFilter = new QFilter("general", "=", Boolean.TRUE);
            QFilter qFilter1 = new QFilter("entryentity.taxmethod", "=", filterMethod);
            QFilter qFilter2 = new QFilter("entryentity.subname", "=", filtername);
            DynamicObjectCollection query = QueryServiceHelper.query("tpo_tcvat_prerate", "entryentity.prerate,id", new QFilter[]{qFilter, qFilter1, qFilter2});
            if (query.size() > 0) {
                prerate = query.get(0).getString("entryentity.prerate");
                prerate = prerate == null ? "0%" : prerate;
            }
        }
        Object value = this.getModel().getValue("applyrate");
        String applyrate = "0%";
        if ("nine".equals(value)) {
            applyrate = "9%";
        } else if ("five".equals(value)) {
            applyrate = "5%";
        }

        Label labelap3 = this.getView().getControl("labelap3");
        Label labelap = this.getView().getControl("labelap");
        labelap.setText(String.format(ResManager.loadKDString("土地增值税预征计征依据=预收款÷(1+%s)。",
                "ClearingUnitBillPlugin_34",
                "taxc-tdm-formplugin"
        ), applyrate));
        labelap3.setText(String.format(ResManager.loadKDString("应预缴增值税税款=预收款÷(1+%1$s)×%2$s。"
                , "ClearingUnitBillPlugin_35",
                "taxc-tdm-formplugin"
        ), applyrate, prerate));
        // Refreshes the panel that holds the labels so the new text is shown.
        this.getView().updateView("flexpanelap5");
    }

    /**
     * Returns the id of the first enabled, status C sub-type that matches the building type and
     * tax authority. Returns null when either value is missing or no record matches;
     * beforeF7Select scopes its list by the same pair.
     */
    private Object getFirstSubBuildingType() {
        DynamicObject buildingType = (DynamicObject) this.getModel().getValue("buildingtype");
        DynamicObject taxAuthority = (DynamicObject) this.getModel().getValue("taxauthority");
        if (null == buildingType || null == taxAuthority) {
            return null;
        }

        QFilter qFilter = new QFilter("fclxmc", "=", buildingType.getLong("id"));
        QFilter qFilter1 = new QFilter("group", "=", taxAuthority.getLong("id"));
        QFilter qFilter2 = new QFilter("enable", "=", "1");
        QFilter qFilter3 = new QFilter("status", "=", "C");

        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcret_tdzzs_fclxzm", "id", new QFilter[]{qFilter, qFilter1, qFilter2, qFilter3});
        return dynamicObject == null ? null : dynamicObject.get("id");
    }

    /**
     * Compares every row with every other row of the entry and returns false with an error at the
     * first crossing pair. Rows without a start date are skipped, rows are told apart by seq, and
     * with firstEqKey set only rows with equal values of that key are compared. A pair crosses
     * when neither row has an end, or when the outer row's start or end lies in the inner row's
     * range per DateUtils.isEffectiveDate. Each pair is visited in both orders, so a range lying
     * inside another is also found.
     */
    private boolean validDateCross(String entityKey, String startKey, String endKey, String firstEqKey) {
        try {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entityKey);
            for (DynamicObject outer : entryEntity) {
                Date outStart = outer.getDate(startKey);
                Date outEnd = outer.getDate(endKey);
                if (outStart == null) {
                    continue;
                }
                for (DynamicObject inner : entryEntity) {
                    if (outer.getString("seq").equals(inner.getString("seq"))) {
                        continue;
                    }
                    // 相同的房产类型
                    if (firstEqKey != null && !Objects.equals(outer.getString(firstEqKey), inner.getString(firstEqKey))) {
                        continue;
                    }

                    Date inStart = inner.getDate(startKey);
                    Date inEnd = inner.getDate(endKey);
                    if (inStart == null) {
                        continue;
                    }
                    // 两行均无有效期止时视为交叉
                    if ((outEnd != null || inEnd != null) && !DateUtils.isEffectiveDate(outStart, inStart, inEnd)) {
                        if (outEnd == null || !DateUtils.isEffectiveDate(outEnd, inStart, inEnd)) {
                            continue;
                        }
                    }
                    // 同房产类型不能有重叠的预征率生效期
                    if ("yjwhentryentity".equals(entityKey)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("预征计征依据确定方法的有效期存在交叉，请修改数据。",
                                "ClearingUnitBillPlugin_23",
                                "taxc-tdm-formplugin"));
                    } else if ("prepaymentinfo".equals(entityKey)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("相同税务业态的预征率有效期存在交叉，请修改数据。",
                                "ClearingUnitBillPlugin_22",
                                "taxc-tdm-formplugin"));
                    }

                    // Stops at the first crossing, so one error is shown even when several pairs
                    // cross.
                    return false;
                }
            }

        } catch (Exception e) {
            // Any exception is logged and treated as no crossing.
            LOGGER.error(e);
            return true;
        }
        return true;
    }

    /**
     * 时间校验
     * <p>
     * 1、月的校验：
     * 有效期起必须为系统时间的自然月的第一天
     * 有效期止必须为自然月最后一天
     * 2、季的校验：
     * 有效期起必须为系统时间的自然季的第一天
     * 有效期止必须为自然季最后一天
     * 3、有效期止不得早于有效期起
     */
    private boolean validDate(boolean isStart, String paymentdeadline, Date startDate, Date endDate) {
        // The check depends on paymentdeadline and on which field was edited. Under month, an
        // edited start must be the first day of its own month and an edited end the last day of
        // its own month; season applies the same rule to the season. Example: under month, a start
        // on the 15th fails with the first-day error. Any other paymentdeadline skips the
        // alignment checks, but a start after the end still fails. On failure an error is shown,
        // false is returned and the entered value stays.
        try {
            if ("month".equals(paymentdeadline)) {
                if (startDate != null) {
                    Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(startDate);
                    if (isStart && firstDateOfMonth.compareTo(startDate) != 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("有效期起必须为当前系统时间的自然月第一天。",
                                "ClearingUnitBillPlugin_24",
                                "taxc-tdm-formplugin"));
                        return false;
                    }
                }
                if (endDate != null) {
                    Date lastDateOfMonth = DateUtils.getLastDateOfMonth1(endDate);
                    if (!isStart && lastDateOfMonth.compareTo(endDate) != 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("有效期止仅能设置为自然月最后一天。",
                                "ClearingUnitBillPlugin_25",
                                "taxc-tdm-formplugin"));
                        return false;
                    }
                }
            } else if ("season".equals(paymentdeadline)) {
                if (startDate != null) {
                    Date firstDateOfSeason = DateUtils.getFirstDateOfSeason(startDate);
                    if (isStart && firstDateOfSeason.compareTo(startDate) != 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("有效期起必须为当前系统时间的自然季第一天。",
                                "ClearingUnitBillPlugin_27",
                                "taxc-tdm-formplugin"));
                        return false;
                    }
                }
                if (endDate != null) {
                    // trunc is applied to the season's last date before comparing, while the month
                    // branch compares getLastDateOfMonth1 directly.
                    Date lastDateOfSeason = DateUtils.trunc(DateUtils.getLastDateOfSeason(endDate));
                    if (!isStart && lastDateOfSeason.compareTo(endDate) != 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("有效期止仅能设置为自然季最后一天。",
                                "ClearingUnitBillPlugin_28",
                                "taxc-tdm-formplugin"));
                        return false;
                    }
                }
            }

            if (startDate != null && endDate != null) {
                // Same ordering test as for the project dates: endDate against the day before
                // startDate, open above.
                if (!DateUtils.isEffectiveDate(endDate, DateUtils.addDay(startDate, -1), null)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("不得早于有效期起。",
                            "ClearingUnitBillPlugin_10",
                            "taxc-tdm-formplugin"));
                    return false;
                }
            }
            return true;

        } catch (Exception e) {
            // Exceptions are logged and count as valid, so the overlap check still runs.
            LOGGER.error(e);
            return true;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // 选择收入簿草稿
        if ("csfa".equals(callBackId)) {

            // Only the Yes result opens the draft selector; any other answer does nothing.
            if (MessageBoxResult.Yes.equals(evt.getResult())) {

                DynamicObject taxproject = (DynamicObject) this.getModel().getValue("taxproject");
                Map<String, Object> map = new HashMap<>();
                // Passes "0" as the project id when no project is set.
                map.put("taxproject", taxproject == null ? "0" : taxproject.getString("id"));
                PageShowCommon.showForm(ShowType.Modal, "tcept_sel_inc_draft", this.getView(), map, this);
            }

        } else if ("taxproject".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                // Accepting a project change empties the three header entries and leaves
                // prepaymentinfo with one fresh row, which afterAddRow gives a start date.
                this.getModel().deleteEntryData("landinfo");
                this.getModel().deleteEntryData("transferinfo");
                this.getModel().deleteEntryData("prepaymentinfo");
                this.getModel().createNewEntryRow("prepaymentinfo");
                // Each clear goes through setValue and so through propertyChanged; for example,
                // clearing taxauthority also empties subbuildingtype and prelevyrate on the
                // prepaymentinfo rows.
                this.clearValue("address",
                        "taxauthority",
                        "location",
                        "startdate",
                        "enddate",
                        "phase",
                        "totalbudget",
                        "unitbudget",
                        "remark",
                        "totallandarea",
                        "totalbuildingarea",
                        "transfercontractname",
                        "paymentdeadline",
                        "levymethod",
                        "applyrate",
                        "issimplecalculation",
                        "isallowdeductprice",
                        "sstdzzsfq");
                // Pulls the new project's number, name, tax authority and address after the
                // clears, so those fields are refilled instead of being left empty.
                this.setProjectInfo();

                // The room grid and yjwhentryentity are emptied last.
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.getModel().deleteEntryData("yjwhentryentity");
            } else {
                // On cancel, the old values are written back with cancelFlag raised so
                // beforePropertyChanged does not ask again; restoring taxproject also reruns
                // setProjectInfo through propertyChanged.
                getPageCache().put("cancelFlag", "Boolean.TRUE");
                JSONObject jsonObject = JSONObject.parseObject(evt.getCustomVaule());
                Map<String, Object> map = jsonObject;
                this.getModel().setValue("taxproject", map.get("taxproject"));
                this.getModel().setValue("number", map.get("number"));
                this.getModel().setValue("name", map.get("name"));
                this.getModel().setValue("address", map.get("address"));
                getPageCache().put("cancelFlag", "Boolean.FALSE");
            }
        }
    }


    /**
     * Fills number, name, taxauthority, address and taxaddress from the selected project. The tax
     * authority is the taxoffice of the tax org's tctb_tax_main record; with no such record an
     * error is shown and taxproject is cleared again. The address comes from the linked bd_project
     * proaddress, or is cleared when the project has no base project.
     */
    private void setProjectInfo() {
        // 项目名称带出关联值
        DynamicObject taxproject = (DynamicObject) this.getModel().getValue("taxproject");
        if (null == taxproject) {
            this.getModel().setValue("number", null);
            this.getModel().setValue("name", null);
            this.getModel().setValue("taxauthority", null);
            this.getModel().setValue("address", null);
            this.getModel().setValue("taxaddress", null);
            return;
        }
        DynamicObject taxOrg = (DynamicObject) this.getModel().getValue("taxorg");
        // Without a tax org nothing is filled and the project stays selected.
        if (taxOrg == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。",
                    "ClearingUnitBillPlugin_6",
                    "taxc-tdm-formplugin"));
            return;
        }
        QFilter[] qFilters1 = {new QFilter("orgid", "=", taxOrg.get("id"))};
        DynamicObject taxMain = QueryServiceHelper.queryOne("tctb_tax_main", "taxoffice", qFilters1);
        if (taxMain == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请前往“基础资料>税务组织管理”中完善纳税主体信息。",
                    "ClearingUnitBillPlugin_7",
                    "taxc-tdm-formplugin"));
            this.getModel().setValue("taxproject", null);
            return;
        }
        this.getModel().setValue("number", taxproject.getString("number"));
        this.getModel().setValue("name", taxproject.get("name"));
        this.getModel().setValue("taxauthority", taxMain.get("taxoffice"));
        DynamicObject baseproject = taxproject.getDynamicObject("baseproject");

        if (null != baseproject) {
            QFilter[] qFilters2 = {new QFilter("id", "=", baseproject.getLong("id"))};
            DynamicObject project = QueryServiceHelper.queryOne("bd_project", "proaddress", qFilters2);
            this.getModel().setValue("address", project.getString("proaddress"));
            this.getModel().setValue("taxaddress", project.getString("proaddress"));
        } else {
            this.getModel().setValue("address", null);
            this.getModel().setValue("taxaddress", null);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the save button is checked. The save is cancelled when prepaymentinfo has no rows
        // or when any row lacks buildingtype or prelevyrate, and the error is shown once per
        // incomplete row.
        if ("bar_save".equals(itemKey)) {
            DynamicObjectCollection infos = this.getModel().getEntryEntity("prepaymentinfo");
            if (infos.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请维护房产类型、预征率等信息。",
                        "ClearingUnitBillPlugin_8",
                        "taxc-tdm-formplugin"));
                evt.setCancel(true);
                return;
            }
            infos.stream().forEach((info) -> {
                if (null == info.get("buildingtype") || null == info.get("prelevyrate")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请完善项目征收信息。",
                            "ClearingUnitBillPlugin_9",
                            "taxc-tdm-formplugin"));
                    evt.setCancel(true);
                }
            });
        }
    }

    /**
     * Each key is set to null through setValue, so each one runs its propertyChanged branch.
     */
    private void clearValue(String... keys) {
        for (String key : keys) {
            this.getModel().setValue(key, null);
        }
    }

    /**
     * Sets the same visibility on every given control key.
     */
    private void visibleSwitch(boolean onOff, String... keys) {
        for (String key : keys) {
            this.getView().setVisible(onOff, key);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (ENTRYENTITY.equals(name)) {
            // A delete is blocked when any chosen grid row has a non-empty sbjd other than wsb or
            // yyzsb, while rows with an empty sbjd can be removed. One error is shown per blocking
            // row.
            int[] rowIndexs = e.getRowIndexs();
            for (int rowIndex : rowIndexs) {
                String sbjd = (String) this.getModel().getValue("sbjd", rowIndex);
                if (!StringUtils.isEmpty(sbjd) && !"wsb".equals(sbjd) && !"yyzsb".equals(sbjd)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("选择的数据中包含已在本项目进行完整申报的房间，无法删除。",
                            "ClearingUnitBillPlugin_30",
                            "taxc-tdm-formplugin"));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The source is cast to BasedataEdit; only the room field registers this listener.
        BasedataEdit edit = (BasedataEdit) afterF7SelectEvent.getSource();
        String key = edit.getKey();
        if (ROOMBASEDATA.equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
            // Rooms in the selected rows are compared with the rooms in all other rows, and the
            // first match shows an error. The duplicate value itself is neither removed nor
            // reverted here.
            int[] selectRows = entryGrid.getSelectRows();
            HashSet<Integer> selectIndexs = new HashSet<>();
            HashSet<Long> selectId = new HashSet<>();
            // Selected rows without a room still count as selected, so they are left out of the
            // comparison.
            for (int rowKey : selectRows) {
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(ROOMBASEDATA, rowKey);
                if (dynamicObject != null) {
                    selectId.add(dynamicObject.getLong("id"));
                }
                selectIndexs.add(rowKey);
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                if (!selectIndexs.contains(i)) {
                    DynamicObject dynamicObject = entryEntity.get(i).getDynamicObject(ROOMBASEDATA);
                    if (dynamicObject != null && selectId.contains(dynamicObject.getLong("id"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("重复添加房间。",
                                "ClearingUnitBillPlugin_31",
                                "taxc-tdm-formplugin"
                        ));
                        return;
                    }
                }
            }
        }
    }

}
