/*
 * Shows finance report items as a tree beside a grid. The selected tree node decides which entity
 * is queried, and buildList fills the entry grid from it. The page cache holds the current node
 * and a plain form of the last search, so refreshes, toolbar operations and closing child forms
 * can reload the grid with the same node and filters. Toolbar actions arrive in afterDoOperation.
 * Delete first shows a confirm dialog whose answer is handled in confirmCallBack. Edit and import
 * open modal forms, and closing them triggers a reload.
 */
package kd.taxc.tdm.formplugin.finance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.tdm.formplugin.constant.ReportItemTreeEnum;
import kd.taxc.tdm.formplugin.utils.ExportFinanceItemUtils;
import kd.taxc.tdm.formplugin.utils.TreeUtils;

/**
 * The plugin is both the tree-node click listener and the grid hyperlink listener, and
 * registerListener wires it to the tree, the toolbar and the entry grid.
 */
public class FinanceItemListPlugin extends AbstractListPlugin implements TreeNodeClickListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(FinanceItemListPlugin.class);
    private static final String TOOLBARAP = "toolbarap";
    private static final String FILTERCONTAINERAP = "filtercontainerap";
    private static final String EDIT = "edit";

    private static final String TBL_NEW = "tblnew";//新增
    private static final String TBL_DEL = "delete";//删除
    private static final String TBL_ENABLE = "enable"; //启用
    private static final String TBL_DISABLE = "disable"; //禁用
    private static final String TBL_REFRESH = "tblrefresh"; //刷新

    private static final String TREE_VIEWAP = "treeviewap";

    private static final String ENTRY_ENTITY = "entryentity"; //表格
    private static final String IMPORTDATA = "importdata";//导入
    private static final String EXPORTDATA = "exportdata";//导出

    /**
     * Holds the JSON of the first common-filter value, or an empty string when the last search had
     * none. buildList turns it back into an enable condition when it is called without filters.
     */
    private static final String CACHE_COMMONFILTER = "cache_commonfilter";//普通过滤缓存key
    /**
     * Holds a JSON list of fast-filter values as strings, or an empty string. buildList turns each
     * entry back into a QFilter when it is called without filters.
     */
    private static final String CACHE_FASTFILTER = "cache_fastfilter";//快速过滤输入框缓存key
    /**
     * Id of the tree node whose entity the grid currently shows. Every buildList call writes it,
     * and operations, edit, import and export read it to pick the entity.
     */
    private static final String CACHE_CURRENT_NODE = "cache_current_node";//当前的节点缓存key

    @Override
    public void registerListener(EventObject e) {
        TreeView tree = getControl(TREE_VIEWAP);
        tree.addTreeNodeClickListener(this);
        addItemClickListeners(TOOLBARAP);

        EntryGrid entry = this.getControl(ENTRY_ENTITY);
        entry.addHyperClickListener(this);
    }

    /**
     * Clicking the number cell opens that row's record in edit status; clicks on other hyperlink
     * columns are ignored. The id comes from the id column that buildList fills.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        if ("number".equals(hyperLinkClickEvent.getFieldName())) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            String id = (String) this.getModel().getValue("id", rowIndex);
            this.showEditForm(id, OperationStatus.EDIT);
        }
    }

    @Override
    public void initialize() {
        //设置过滤面板
        FilterContainer filterContainer = this.getView().getControl(FILTERCONTAINERAP);
        // Filter fields come from the tdm_item_lrb form, whichever tree node is selected.
        filterContainer.setBillFormId("tdm_item_lrb");
        filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
        //方案过滤初始化
        filterContainer.addFilterContainerInitListener(event -> filterContainerInit(event));
    }

    /**
     * Empties the scheme filter columns so the panel offers no scheme fields.
     */
    private void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        //清除不需要展示的字段
        filterContainerInitEvent.getSchemeFilterColumns().clear();
    }

    /**
     * Turns the panel's custom and fast values into QFilters and caches a plain form of them, so
     * later reloads without explicit filters can rebuild the search. It then reloads the grid for
     * the cached current node.
     */
    private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
        Map<String, List<Map<String, List<Object>>>> filterValues = searchClickEvent.getFilterValues();
        //要查询QFilter
        List<Map<String, List<Object>>> customlist = filterValues.get("customfilter");
        List<Map<String, List<Object>>> fastlist = filterValues.get("fastfilter");
        FilterParameter commonFilterParameter = searchClickEvent.getFilterModel().getCommonFilterParameter(customlist);
        List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
        FilterParameter fastFilterParameter = searchClickEvent.getFilterModel().getFastFilterParameter(fastlist);
        List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();

        List<QFilter> filters = new ArrayList<>();
        // Each fast QFilter value is stored by its string form. A list value becomes text like
        // "[A01, A02]", which buildList later splits back into items.
        if (fastQFilterList.size() > 0) {
            List<String> fastValue = new ArrayList<>(fastQFilterList.size());
            fastQFilterList.stream().forEach(e -> {
                fastValue.add(String.valueOf(e.getValue()));
            });
            getPageCache().put(CACHE_FASTFILTER, SerializationUtils.toJsonString(fastValue));
            filters.addAll(fastQFilterList);
        } else {
            // Storing an empty string clears the previous fast search, so later reloads stop
            // applying it.
            getPageCache().put(CACHE_FASTFILTER, "");
        }
        if (commonQFilterList.size() > 0) {
            // Only the first common filter's value is cached, and buildList restores it as a
            // condition on the enable field.
            getPageCache().put(CACHE_COMMONFILTER, SerializationUtils.toJsonString(commonQFilterList.get(0).getValue()));
            filters.addAll(commonQFilterList);
        } else {
            getPageCache().put(CACHE_COMMONFILTER, "");
        }
        String nodeId = getPageCache().get(CACHE_CURRENT_NODE);
        // The search filters are used in place of the enable = 1 default that tree clicks and the
        // first load apply.
        this.buildList(nodeId, filters);

    }

    /**
     * Default filter for tree clicks and the first load: only rows whose enable is 1.
     */
    private List<QFilter> getQueryFilters() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String nodeId = getPageCache().get(CACHE_CURRENT_NODE);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if (TBL_NEW.equals(itemKey)) {
            //新增
            this.showEditForm(null, OperationStatus.ADDNEW);
        } else if (TBL_REFRESH.equals(itemKey)) {
            //刷新
            this.buildList(nodeId, null);
        } else if (TBL_DEL.equals(itemKey) || TBL_ENABLE.equals(itemKey) || TBL_DISABLE.equals(itemKey)) {
            //启用 禁用 删除(主表列表)
            EntryGrid entry = getControl(ENTRY_ENTITY);
            int[] selectRows = entry.getSelectRows();
            // Enable, disable and delete need at least one selected row; with none, only the tip
            // is shown.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FinanceItemListPlugin_0", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            // Delete does not run here. The confirm dialog's callback id TBL_DEL leads to
            // confirmCallBack, which runs it on Yes. With 3 selected rows, the message shows the
            // count 3.
            if (TBL_DEL.equals(itemKey)) {
                String msg = String.format(ResManager.loadKDString("删除选中的%d条记录后将无法恢复，\r\n确定要删除该记录吗？", "FinanceItemListPlugin_1", "taxc-tdm-formplugin", new Object[0]), selectRows.length);
                this.showConfirmTips(TBL_DEL, msg);
                return;
            }
            doOprationService(itemKey, selectRows);
        } else if (IMPORTDATA.equals(itemKey)) {
            //导入
            String entityId = ReportItemTreeEnum.getEntityNameById(nodeId);
            String entityName = ReportItemTreeEnum.getTextById(nodeId);
            importData(entityId, entityName);
        } else if (EXPORTDATA.equals(itemKey)) {//导出
            EntryGrid entry = getControl(ENTRY_ENTITY);
            int[] selectRows = entry.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。", "FinanceItemListPlugin_2", "taxc-tdm-formplugin", new Object[0]));
                return;
            }
            // Builds one export entry per selected row, keyed by item number. Each entry holds
            // five values: name, two blanks, parent number and parent name. Two rows with the same
            // number would leave only the later one in the map.
            DynamicObjectCollection entryEntityCollection = getModel().getEntryEntity(ENTRY_ENTITY);
            Map<String, List<String>> selectedItems = new HashMap<>(selectRows.length);
            for (int row : selectRows) {
                //行内容
                List<String> values = new ArrayList<>(5);
                //行首列:项目名称
                values.add(entryEntityCollection.get(row).getString("name"));
                //行第二列：留空
                values.add("");
                //行第三列：留空
                values.add("");
                //行第四列：上级项目编码
                values.add(entryEntityCollection.get(row).getString("pnumber"));
                //行第五列：上级项目名称
                values.add(entryEntityCollection.get(row).getString("pname"));
                selectedItems.put(entryEntityCollection.get(row).getString("number"), values);
            }
            try {
                //下载文件
                String url = ExportFinanceItemUtils.downloadExcelFile(nodeId, selectedItems);
                String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
                String entityNum = this.getView().getEntityId();
                PermissionUtils.putTempFilePermissionCache(url, serviceAppId, entityNum, "4730fc9f000004ae");
                this.getView().openUrl(url);
            } catch (Exception e) {
                logger.error("导出项目失败：", e);
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("导出项目失败：%s。", "FinanceItemListPlugin_6", "taxc-tdm-formplugin", new Object[0]), e.getMessage()));
            }

        }
    }

    /**
     * Shows an OK/Cancel delete-style confirm with localized Cancel and Confirm labels. The key
     * becomes the callback id that confirmCallBack checks.
     */
    private void showConfirmTips(String key, String message) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "FinanceItemListPlugin_3", "taxc-tdm-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FinanceItemListPlugin_4", "taxc-tdm-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(message, "", options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is compared ignoring case, and only the delete key is handled.
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase(fieldKey, TBL_DEL)) {
            //删除
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // Rows are read from the grid again when the user answers, so the rows selected at
                // that moment are the ones deleted.
                EntryGrid entry = getControl(ENTRY_ENTITY);
                doOprationService(TBL_DEL, entry.getSelectRows());
            }
        }
    }

    /**
     * Maps the selected rows to Long ids through the id column and runs the operation on the
     * current node's entity. On success it reloads the grid with the cached search. A failed
     * result is shown and no reload happens. Long.valueOf throws on an id that is not numeric.
     */
    private void doOprationService(String itemKey, int[] selectRows) {
        String nodeId = getPageCache().get(CACHE_CURRENT_NODE);
        DynamicObjectCollection entryEntityCollection = getModel().getEntryEntity(ENTRY_ENTITY);
        List<Long> idList = new ArrayList<>(selectRows.length);
        for (int row : selectRows) {
            String id = entryEntityCollection.get(row).getString("id");
            idList.add(Long.valueOf(id));
        }
        String entityName = ReportItemTreeEnum.getEntityNameById(nodeId);
        OperationResult result = OperationServiceHelper.executeOperate(itemKey, entityName, idList.toArray(), OperateOption.create());
        if (!result.isSuccess()) {
            this.getView().showOperationResult(result);
            return;
        }
        this.buildList(nodeId, null);
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "FinanceItemListPlugin_5", "taxc-tdm-formplugin", new Object[0]));
    }

    /**
     * Opens the import start form modally for the given entity, passing the list name and a single
     * plugin entry with Enabled true. Its IMPORTDATA close callback makes closedCallBack reload
     * the grid.
     */
    private void importData(String entityId, String entityName) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        showParameter.setCustomParam("BillFormId", entityId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Map<String, Object>> plugins = new ArrayList<>();
        HashMap<String, Object> map = new HashMap<>();
        map.put("Enabled", Boolean.TRUE);
        plugins.add(map);
        showParameter.setCustomParam("ListName", entityName);
        showParameter.setCustomParam("plugins", plugins);
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATA));
        this.getView().showForm(showParameter);
    }



    /**
     * Opens the current node's entity as a modal bill. A blank id sets no primary key, so with
     * ADDNEW the form starts empty. Closing it reaches closedCallBack through the EDIT action id.
     */
    private void showEditForm(String id, OperationStatus operationStatus) {
        String nodeId = getPageCache().get(CACHE_CURRENT_NODE);
        String entityName = ReportItemTreeEnum.getEntityNameById(nodeId);
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(entityName);
        if (StringUtils.isNotBlank(id)) {
            billShowParameter.setPkId(id);
        }
        billShowParameter.setStatus(operationStatus);
        //弹出方式
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        //关闭回调
        billShowParameter.setCloseCallBack(new CloseCallBack(this, EDIT));
        this.getView().showForm(billShowParameter);
    }

    /**
     * 弹出页面关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // After an edit or import form closes, the grid reloads with the cached search; other
        // action ids do nothing.
        if ("edit".equals(closedCallBackEvent.getActionId()) ||
                IMPORTDATA.equals(closedCallBackEvent.getActionId()) ||
                EXPORTDATA.equals(closedCallBackEvent.getActionId())) {
            String nodeId = getPageCache().get(CACHE_CURRENT_NODE);
            this.buildList(nodeId, null);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IPageCache pageCache = this.getPageCache();

        //初始化树
        TreeView tree = getControl(TREE_VIEWAP);
        List<TreeNode> nodeList = new ArrayList<>(ReportItemTreeEnum.values().length);
        for (ReportItemTreeEnum itemEnum : ReportItemTreeEnum.values()) {
            TreeNode itemRoot = new TreeNode();
            itemRoot.setId(itemEnum.getId());
            itemRoot.setParentid(itemEnum.getParentId());
            itemRoot.setText(itemEnum.getText());
            nodeList.add(itemRoot);
        }
        // TreeUtils.build gets the page cache, which setDefaultNode later passes back to
        // TreeUtils.getTreeNode to find nodes.
        TreeUtils.build(tree, nodeList, pageCache, true);
        this.setDefaultNode(tree, "1");

        //初始化表格
        this.buildList("1", this.getQueryFilters());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        // A click on node 0 loads nothing for that node; it focuses node 1 and clicks it instead.
        // Any other node loads its items with the enable = 1 filter.
        if ("0".equals(nodeId)) {
            TreeView tree = this.getControl(TREE_VIEWAP);
            setDefaultNode(tree, "1");
        } else {
            this.buildList(nodeId, this.getQueryFilters());
        }
    }

    //树节点点击默认聚焦
    private void setDefaultNode(TreeView tree, String nodeId) {
        // The node is looked up through TreeUtils with the same page cache that afterCreateNewData
        // passed to TreeUtils.build.
        TreeNode node = TreeUtils.getTreeNode(this.getPageCache(), tree, nodeId);
        tree.focusNode(node);
        tree.treeNodeClick(node.getParentid(), node.getId());
    }

    /**
     * Clears the grid, records nodeId as the current node, then queries that node's entity ordered
     * by number and writes the rows in one batch. Null filters rebuild the cached search; an empty
     * list applies no conditions.
     */
    private void buildList(String nodeId, List<QFilter> filters) {
        // A null list means reuse the last search. Refresh, finished operations and closed forms
        // pass null.
        if (filters == null) {
            filters = new ArrayList<>();
            String commonFilterCache = getPageCache().get(CACHE_COMMONFILTER);
            String fastFilterCache = getPageCache().get(CACHE_FASTFILTER);
            if (StringUtils.isNotBlank(commonFilterCache)) {
                filters.add(new QFilter("enable", "=", SerializationUtils.fromJsonString(commonFilterCache, String.class)));
            }
            if (StringUtils.isNotBlank(fastFilterCache)) {
                // 判断如果缓存中的数据为数组，那么针对项目编号 和项目名称进行in操作；
                List<String> filterValue = SerializationUtils.fromJsonStringToList(fastFilterCache, String.class);
                for (String value : filterValue) {
                    // A cached value like "[A01, A02]" loses its first and last characters and its
                    // spaces, giving "A01,A02". It is split into [A01, A02] and matched by name in
                    // or number in that list.
                    if (value != null && value.contains("[")) {// 拆分出来
                        String val = value.substring(1, value.length() - 1);
                        val = val.replaceAll(" ", "");
                        String[] valueArr = val.split(",");
                        List<String> valList = new ArrayList<>(Arrays.asList(valueArr));
                        filters.add(new QFilter("name", "in", valList).or(new QFilter("number", "in",valList)));
                    } else {
                        // Any other value becomes an ftlike condition with the field name "1" and
                        // the cached value as it is.
                        filters.add(new QFilter("1", "ftlike", value));
                    }
                }
            }
        }

        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // The node is cached before the query, so later actions use it even when no rows come
        // back.
        this.getPageCache().put(CACHE_CURRENT_NODE, nodeId);
        String entityName = ReportItemTreeEnum.getEntityNameById(nodeId);
        QFilter[] qFilters = filters == null ? null : filters.toArray(new QFilter[0]);

        DynamicObjectCollection colls = QueryServiceHelper.query(entityName,
                "id,number,name,parent.number,parent.name,issystem,enable", qFilters, "number asc");
        if (!CollectionUtils.isEmpty(colls)) {
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The model is put in init mode around the batch fill. The fields added below must
            // follow the same order as the values passed to addRow.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("id");
            vs.addField("number");
            vs.addField("name");
            vs.addField("type");
            vs.addField("pnumber");
            vs.addField("pname");
            vs.addField("issystem");
            vs.addField("enable");

            // Every row gets the tree node's text in its type column.
            String type = ReportItemTreeEnum.getTextById(nodeId);
            for (DynamicObject obj : colls) {
                String id = obj.getString("id");
                String number = obj.getString("number");
                String name = obj.getString("name");
                String pnumber = obj.getString("parent.number");
                // Items without a parent get empty strings for the parent number and name instead
                // of null.
                if (pnumber == null) {
                    pnumber = "";
                }
                String pname = obj.getString("parent.name");
                if (pname == null) {
                    pname = "";
                }
                String issystem = obj.getString("issystem");
                String enable = obj.getString("enable");

                vs.addRow(id, number, name, type, pnumber, pname, issystem, enable);
            }
            model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
            model.endInit();
        }
        // The grid view updates even when the query returns nothing, so an empty result shows the
        // cleared grid.
        this.getView().updateView(ENTRY_ENTITY);
    }
}
