/*
 * Runs account deletion as a background job: it expands the chosen account ids to the accounts and
 * their child nodes within one org, stops if nothing is found or if any of them is referenced by
 * account or account-summary data, and otherwise deletes the summary rows and then the accounts.
 * Progress is reported in steps from 0 to 100, and every outcome except the not-found case is
 * written to the app log. The caller receives a custom-data map whose success key is the string
 * true or false, with a message on failure.
 */
package kd.taxc.tdm.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.tdm.business.account.TaxcAccountBusiness;
import kd.taxc.tdm.common.util.AppLogUtils;
import kd.taxc.tdm.common.util.ObjectUtils;

/**
 * 科目删除后台任务
 */
public class AccountDeleteTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(AccountDeleteTask.class);
    
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "AccountDeleteTask_0", "taxc-tdm-formplugin", new Object[0]), null);
        // 多选删除的科目id 和科目编码,所属组织id
        List<Object> pkIds = new ArrayList<>(16);
        // pkIds may arrive as a list or as a single id; both are normalised into one list, and a
        // null value becomes a one-element list holding null.
        Object pkIdsParam = params.get("pkIds");
        if(pkIdsParam instanceof List){
            pkIds.addAll((List<Object>)pkIdsParam);
        }else{
            pkIds.add(pkIdsParam);
        }
        // selectedNumbers is used only for the success log message, so the log names the accounts
        // the user picked rather than every child that is removed.
        List<String> selectedNumbers = (List<String>)params.get("selectedNumbers");
        Long orgId = ObjectUtils.toLong(params.get("orgId"));
        feedbackProgress(10, ResManager.loadKDString("查询当前节点以及子节点信息", "AccountDeleteTask_1", "taxc-tdm-formplugin", new Object[0]), null);
        feedbackProgress(10);
        // Looks up the selected accounts and their child nodes in the given org; a null or empty
        // result means the data is gone, and the task ends with a failure result before anything
        // is checked or deleted.
        DynamicObjectCollection accounts = TaxcAccountBusiness.getChildrenDynamicObject(pkIds, orgId);
        if(accounts == null || accounts.size() == 0){
            feedbackProgress(100, ResManager.loadKDString("任务执行失败", "AccountDeleteTask_2", "taxc-tdm-formplugin", new Object[0]), null);
            Map<String, Object> result = new HashMap<>();
            result.put("success", "false");
            result.put("message", ResManager.loadKDString("数据已不存在。", "AccountDeleteTask_3", "taxc-tdm-formplugin", new Object[0])) ;
            feedbackCustomdata(result);
            return;
        }
        feedbackProgress(30, ResManager.loadKDString("查询科目表数据引用关系", "AccountDeleteTask_4", "taxc-tdm-formplugin", new Object[0]), null);
        feedbackProgress(30);
        // Collects the id of every returned row, so the deletes below cover each child as well as
        // each selected account.
        List<Object> ids = new ArrayList<>();
        accounts.forEach(row->{
            ids.add(row.get("id"));
        });
        // 判断科目是否被引用
        List<String> numbers = TaxcAccountBusiness.checkRefrenceResult("tdm_account", accounts);
        if(numbers.size() > 0){
            String numberStr = StringUtils.join(numbers.toArray(),  "、");
            String message = String.format(ResManager.loadKDString("删除失败，“%s”数据已被引用。", "AccountDeleteTask_5", "taxc-tdm-formplugin", new Object[0]), numberStr);
            AppLogUtils.addLog("tdm_account", ResManager.loadKDString("删除", "AccountDeleteTask_6", "taxc-tdm-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("删除失败，“%s”数据已被引用。", "AccountDeleteTask_5", "taxc-tdm-formplugin", new Object[0]), numberStr));
            feedbackProgress(100, ResManager.loadKDString("任务执行失败", "AccountDeleteTask_2", "taxc-tdm-formplugin", new Object[0]), null);
            Map<String, Object> result = new HashMap<>();
            result.put("success", "false");
            result.put("message", message);
            feedbackCustomdata(result);
            return;
        }
        feedbackProgress(50, ResManager.loadKDString("查询科目汇总表数据引用关系", "AccountDeleteTask_7", "taxc-tdm-formplugin", new Object[0]), null);
        // 科目汇总表引用的科目
        List<String> summaryNumbers = TaxcAccountBusiness.checkRefrenceResult("tdm_account_summary", accounts);
        if(summaryNumbers.size() > 0){
            String summaryNumberStr = StringUtils.join(summaryNumbers.toArray(),  "、");
            String message = String.format(ResManager.loadKDString("删除失败，科目汇总表存在数据已被引用：%s。", "AccountDeleteTask_8", "taxc-tdm-formplugin", new Object[0]), summaryNumberStr);
            AppLogUtils.addLog("tdm_account", ResManager.loadKDString("删除", "AccountDeleteTask_6", "taxc-tdm-formplugin", new Object[0]),
                    String.format(ResManager.loadKDString("删除失败，“%s”数据已被引用。", "AccountDeleteTask_12", "taxc-tdm-formplugin", new Object[0]), summaryNumberStr));
            feedbackProgress(100, ResManager.loadKDString("任务执行失败", "AccountDeleteTask_2", "taxc-tdm-formplugin", new Object[0]), null);
            Map<String, Object> result = new HashMap<>();
            result.put("success", "false");
            result.put("message", message);
            feedbackCustomdata(result);
            return;
        }
        feedbackProgress(70, ResManager.loadKDString("删除科目汇总表数据", "AccountDeleteTask_9", "taxc-tdm-formplugin", new Object[0]), null);
        // Summary rows are removed before the accounts themselves; neither call's outcome is
        // checked, so the task reports success once both return.
        TaxcAccountBusiness.deleteAccountSummaryByIds(ids);
        feedbackProgress(90, ResManager.loadKDString("删除科目汇总表数据", "AccountDeleteTask_9", "taxc-tdm-formplugin", new Object[0]), null);
        TaxcAccountBusiness.deleteAccountByIds(ids);
        String selectedNumberStr = StringUtils.join(selectedNumbers.toArray(),  "、");
        AppLogUtils.addLog("tdm_account", ResManager.loadKDString("删除", "AccountDeleteTask_6", "taxc-tdm-formplugin", new Object[0]),
                String.format(ResManager.loadKDString("编号%s，删除成功。", "AccountDeleteTask_10", "taxc-tdm-formplugin", new Object[0]), selectedNumberStr));
        feedbackProgress(100, ResManager.loadKDString("任务执行完成", "AccountDeleteTask_11", "taxc-tdm-formplugin", new Object[0]), null);
        // On success the map carries only success=true, with no message key.
        Map<String, Object> result = new HashMap<>();
        result.put("success", "true");
        feedbackCustomdata(result);
    }
}
