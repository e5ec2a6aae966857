/*
 * Drives an account tree list whose left tree is limited to one organization and whose child nodes
 * load lazily. The org comes from the parent form (a report's org, the root org, or an "orgid"
 * custom parameter), from a filter-panel search, or from a permission-based default. Org ids
 * picked by a search or the default are kept in the page cache under CACHE_DEFAULT_ORG, where
 * buildTreeListFilter and the delete job read them. Delete and disable start as no-op operations.
 * afterDoOperation asks for confirmation, and confirmCallBack then either dispatches a background
 * delete job or invokes the real disable. When the job form closes, closedCallBack reports the
 * outcome and refreshes the tree. A refresh empties the root's children so that refreshNode
 * queries them again.
 */
package kd.taxc.tdm.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.mvc.list.TreeListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.tdm.business.account.TaxcAccountBusiness;
import kd.taxc.tdm.common.util.PermissionUtils;

import org.apache.commons.collections.CollectionUtils;

public class AccountListPlugin extends AbstractTreeListPlugin {
    private static final Log logger = LogFactory.getLog(AccountListPlugin.class);
    /**
     * Parsed to a long and used as the "view" condition when an org name is resolved through
     * bos_org_structure.
     */
    private static final String VIEWID = "10";

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        QFilter org = getQFilter(filterValues);
        ITreeModel treeModel = getTreeModel();
        if (treeModel != null && org != null) {
            List<QFilter> filter = treeModel.getTreeFilter();
            // The searched org replaces the org condition the tree had before.
            filter.removeIf(f -> f.getProperty().startsWith("org"));
            filter.add(org);
            getTreeListView().focusRootNode();
            // Emptying the root's children matters because refreshNode reuses non-empty cached
            // children. Without this, the old org's nodes would stay on screen.
            getTreeModel().getRoot().setChildren(new ArrayList(1));
            refreshTreeView();
        }
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        // The custom view clears the root's children before every refresh, for the same reason: so
        // nodes are queried again under the current filter instead of being reused.
        e.setView(new TreeListView(){

            @Override
            public void refresh() {
                TreeNode root = getTreeModel().getRoot();
                root.setChildren(new ArrayList(1));
                super.refresh();
            }
        });
    }

    /**
     * Reloads the currently focused node, then re-clicks it so the list follows it. It does
     * nothing when there is no current node id or the node can no longer be found.
     */
    private void refreshTreeView(){
        String nodeId = (String) getTreeModel().getCurrentNodeId();
        if (!StringUtils.isEmpty(nodeId)) {
            TreeNode node = getTreeModel().refreshNode(nodeId);
            if (node != null){
                getTreeListView().getTreeView().updateNode(node);
                getTreeListView().getTreeView().focusNode(node);
                getTreeListView().getTreeView().treeNodeClick(node.getParentid(), nodeId);
            }
        }
    }

    /**
     * 获取左树的组织条件
     */
    private QFilter getQFilter(Map<String, List<Map<String, List<Object>>>> filterValues) {
        // The custom filter wins. The scheme filter is read only when the "customfilter" key is
        // absent (null), not when it maps to an empty list.
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        List<Map<String, List<Object>>> schemeFilterList = filterValues.get("schemefilter");
        QFilter org = null;
        if (customFiterList != null) {
            org = getOrgFilter(customFiterList);
        } else if (schemeFilterList != null) {
            org = getOrgFilter(schemeFilterList);
        }
        return org;
    }

    /**
     * 获取组织条件
     */
    private QFilter getOrgFilter(List<Map<String, List<Object>>> filterList) {
        // Returns the first org condition found and caches its id. Field names starting with
        // "org.id" are kept as given, and the first value is parsed to a long; for example,
        // FieldName ["org.id"] with Value ["100"] gives org.id = 100 and caches "100". "org.name"
        // entries are resolved to an id. Entries for other fields, or names with no match, are
        // skipped, and null is returned if nothing matches.
        QFilter org = null;
        for (Map<String, List<Object>> filter : filterList) {
            List<Object> fieldNames = filter.get("FieldName");
            if (fieldNames.get(0).toString().startsWith("org.id")) {
                List<Object> orgIds = filter.get("Value");
                org = new QFilter(fieldNames.get(0).toString(), "=", Long.parseLong(orgIds.get(0).toString()));
                getPageCache().put("CACHE_DEFAULT_ORG", String.valueOf(orgIds.get(0)));
                break;
            } else if (fieldNames.get(0).toString().startsWith("org.name")) {
                List<Object> orgNames = filter.get("Value");
                String orgName = orgNames.get(0).toString();
                QFilter orgQuery = new QFilter("org.name", "=", orgName);
                QFilter viewFilter = new QFilter("view", "=", Long.parseLong(VIEWID));
                DynamicObjectCollection orgStructures = QueryServiceHelper.query(
                        "bos_org_structure",
                        "id,org",
                        new QFilter[]{orgQuery, viewFilter});
                if (orgStructures.isEmpty()) {
                    continue;
                }
                // When several structures carry the same org name, the first row returned decides
                // the org.
                DynamicObject orgObj = orgStructures.get(0);
                String orgId = orgObj.getString("org");
                org = new QFilter("org.id", "=", Long.parseLong(orgId));
                getPageCache().put("CACHE_DEFAULT_ORG", orgId);
                break;
            }
        }
        return org;
    }

    /**
     * 根据单据组织 修改左树的条件
     */
    public void initializeTree(EventObject e) {
        ListView listView = (ListView) this.getView();
        if (this.getView().getParentView() == null) {
            return;
        }
        //获取单据组织
        Object orgid = getOrgId();
        if (orgid != null) {
            QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
            TreeListModel treeModle = (TreeListModel) listView.getTreeListView().getTreeModel();
            if (null != treeModle) {
                treeModle.getTreeFilter().add(qFilter);
            }
        } else { // else为 单据中没有组织就显示默认组织的所有科目
            Long orgId = PermissionUtils.getAccountingDefaultOrgId(getView());
            getPageCache().put("CACHE_DEFAULT_ORG", String.valueOf(orgId));
            this.getTreeModel().getTreeFilter().add(new QFilter("org.id","=",orgId));
        }
    }

    /**
     * 获取ORGID
     */
    private Object getOrgId() {
        // Precedence: a parent ReportView gives the trial balance report's own org.id, and any
        // other report gives the root org. Otherwise the parent's "orgid" custom parameter is
        // used, then this view's, and the result may be null.
        Object orgid;
        //试算平衡表是 上下级的关系
        if (this.getView().getParentView() instanceof ReportView) {
            ReportView reportView = (ReportView) this.getView().getParentView();
            if ("tdm_trial_balance_report".equalsIgnoreCase(reportView.getFormId())) {
                orgid = this.getView().getParentView().getModel().getDataEntity().getLong("org.id");
            } else {
                orgid = OrgUnitServiceHelper.getRootOrgId();
            }
        } else {
            //优先取父页面自定义参数中的 'orgid'，没有则取当前页面的
            Map<String, Object> cusmap = this.getView().getParentView().getFormShowParameter().getCustomParams();
            if (cusmap.containsKey("orgid")) {
                orgid = cusmap.get("orgid");
            } else {
                cusmap = this.getView().getFormShowParameter().getCustomParams();
                orgid = cusmap.get("orgid");
            }
        }
        return orgid;
    }

    /**
     * 科目选择添加过滤
     */
    public void setFilter(SetFilterEvent e) {
        //获取单据组织
        if (this.getView().getParentView() == null) {
            return;
        }
        Object orgid = getOrgId();
        if (orgid != null) {
            QFilter qFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
            e.getQFilters().add(qFilter);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // 科目-删除操作
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            if ("donothingdelete".equals(args.getOperateKey())) {
                BillList billlist = this.getControl("billlistap");
                if (billlist != null) {
                    // 如果选中有至少一条数据
                    if (billlist.getSelectedRows() != null && billlist.getSelectedRows().size() > 0) {
                        // The callback id ties the Yes/No answer back to the delete branch of
                        // confirmCallBack. The prompt's count is the number of selected rows; for
                        // example, 3 rows show "3".
                        String callback = "delete";
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(callback, this);
                        this.getView().showConfirm(
                                String.format(ResManager.loadKDString("删除选中的“%d”条数据，将一并删除其下级数据，确认要删除吗？", "AccountListPlugin_0", "taxc-tdm-formplugin", new Object[0]), billlist.getSelectedRows().size()),
                                MessageBoxOptions.YesNo,
                                confirmCallBackListener);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。。", "AccountListPlugin_10", "taxc-tdm-formplugin", new Object[0]));
                    }
                }
            }
            // 科目-禁用操作
            else if ("donothingdisable".equals(args.getOperateKey())) {
                BillList billlist = this.getControl("billlistap");
                ListSelectedRowCollection collection = billlist.getSelectedRows();
                List<Object> pks = new ArrayList<>();
                for (ListSelectedRow rowObj : collection) {
                    pks.add(rowObj.getPrimaryKeyValue());
                }
                // Keeps only selected accounts whose isleaf is "0", meaning accounts that have
                // children. Leaves alone disable straight away without a prompt.
                QFilter qFilter = new QFilter("id", "in", pks).and(new QFilter("isleaf", "=", "0"));
                DynamicObjectCollection objs = QueryServiceHelper.query("tdm_account", "id,number,isleaf", new QFilter[]{qFilter});
                // 如果选中的数据有非末级科目
                if (CollectionUtils.isNotEmpty(objs)) {
                    // The numbers of non-leaf accounts are joined with commas for the prompt, for
                    // example "1001,1002".
                    String numbers = objs.stream().map(o -> o.getString("number")).collect(Collectors.joining(","));
                    String callback = "disable";
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(callback, this);
                    this.getView().showConfirm(
                            String.format(ResManager.loadKDString("科目“%s”有下级科目，此次禁用将禁用基础资料所有下级基础资料，是否继续？", "AccountListPlugin_2", "taxc-tdm-formplugin", new Object[0]), numbers),
                            MessageBoxOptions.YesNo, confirmCallBackListener);
                } else {
                    this.getView().invokeOperation("disable");
                }
            }
        }
    }

    /**
     * Registers the toolbar so that itemClick receives its button clicks, including "refresh".
     */
    public void registerListener(EventObject e) {
		//注册监听
		this.addItemClickListeners("toolbarap");
	}

    public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		/* “刷新”按钮 */
		if ("refresh".equals(itemKey)) {
			this.refresh();
		}
	}

    /**
     * Clears the cached root children, reloads the root so refreshNode queries it again, then
     * re-focuses the current node through refreshTreeView.
     */
    public void refresh() {
        TreeNode root = this.getTreeModel().getRoot();
        root.setChildren(new ArrayList(1));
        this.getTreeListView().refreshTreeNode(root.getId());
        refreshTreeView();
	}

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // 科目-删除操作--删除一次且有下级
        if (org.apache.commons.lang.StringUtils.equals("delete", messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Long startTime= System.currentTimeMillis();
            this.deleteData();
            Long endTime =	System.currentTimeMillis();
            logger.error("deleteData 耗费:"+(endTime-startTime));

        }
        // 科目-禁用操作--禁用一次且有下级
        if (StringUtils.equals("disable", messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            this.getView().invokeOperation("disable");
        }
    }

    private void deleteData() {
        // Builds a realtime job that runs the account delete task as the current user. Its
        // parameters are the selected numbers, the primary keys, and the cached org id; the org id
        // is null when nothing was cached. The job form can run in the background but cannot be
        // stopped. Its close callback "taskcloseback" routes the result to closedCallBack.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
        jobInfo.setName("tdm_account_delete");
        jobInfo.setNumber("tdm_account_delete");
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.taxc.tdm.formplugin.task.AccountDeleteTask");
        jobInfo.setRunByLang(RequestContext.get().getLang());
        Map<String, Object> params = new HashMap();
        BillList billlist = this.getControl("billlistap");
        params.put("selectedNumbers", this.getSelectedRows().stream().map(row -> row.getNumber()).collect(Collectors.toList()));
        params.put("pkIds", billlist.getSelectedRows().getPrimaryKeyValues());
        params.put("orgId", getPageCache().get("CACHE_DEFAULT_ORG"));
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("科目删除任务", "AccountListPlugin_9", "taxc-tdm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        jobFormInfo.setClickClassName("kd.taxc.bdtaxr.common.taxdeclare.draft.CalcTaskClick");
        JobForm.dispatch(jobFormInfo, this.getView());
    }

	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                String taskInfoStr = (String) result.get("taskinfo");
                if (StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        Map map = SerializationUtils.fromJsonString(data, Map.class);
                        // Only the string "false" under "success" counts as failure and shows the
                        // task's message. Any other value, including a missing key, shows success
                        // and refreshes the tree.
                        if ("false".equals(map.get("success"))) {
                            this.getView().showErrorNotification(String.valueOf(map.get("message")));
                        } else {
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "AccountListPlugin_5", "taxc-tdm-formplugin", new Object[0]));
                            refresh();
                        }
                    }
                }
            }
        }
    }

    /**
     * 按缓存的默认组织过滤左树
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        String orgId = getPageCache().get("CACHE_DEFAULT_ORG");
        if (StringUtils.isNotBlank(orgId)) {
            e.getFilters().add(new QFilter("org", "=", Long.parseLong(orgId)));
        }
    }

    /**
     * 动态加载左树子节点
    */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeNode root = getTreeModel().getRoot();
        String currNodeId = (String) e.getNodeId();
        TreeNode currNode = root.getTreeNode(currNodeId,10);
        // 已加载，点击节点二次显示二次查询
        if (currNode.getChildren() != null && !currNode.getChildren().isEmpty() ) {
            e.setChildNodes(currNode.getChildren());
            return;
        }
        List<QFilter> treeFilter = getTreeModel().getTreeFilter();
        List<TreeNode> childTrees = TaxcAccountBusiness.queryChildNode(currNodeId, treeFilter,null);
        e.setChildNodes(childTrees);
	}
}
