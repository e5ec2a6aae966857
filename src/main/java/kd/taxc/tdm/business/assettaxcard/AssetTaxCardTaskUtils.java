/*
 * Starts depreciation calculation or confirmation as a realtime background job with a progress
 * form. Both public methods pass the card ids and a method name, which AssetTaxCardTask reads
 * back, plus a caption and the name of the callback the progress form fires on close.
 * AssetTaxCardTaskClick is registered to show the result when the job is clicked.
 */
package kd.taxc.tdm.business.assettaxcard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 大批量卡片的计算折旧、确认折旧以后台任务执行；任务结束后由资产卡片列表按 dispatchCalc / dispatchConfirm 回调显示结果
 */
public class AssetTaxCardTaskUtils {
    /**
     * The class that receives the close callback, referenced by name only; the callback names
     * passed below identify which action ended.
     */
    private static final String LIST_PLUGIN = "kd.taxc.tdm.formplugin.depreciationAmortization.AssetCardListPlugin";

    public static void dispatchCalc(IFormView view, List<Object> pkIds) {
        dispatch(view, pkIds, "calc", ResManager.loadKDString("计算折旧任务进度", "AssetTaxCardTaskUtils_0", "taxc-tdm-formplugin"), "dispatchCalc");
    }

    public static void dispatchConfirm(IFormView view, List<Object> pkIds) {
        dispatch(view, pkIds, "confirm", ResManager.loadKDString("确认折旧任务进度", "AssetTaxCardTaskUtils_1", "taxc-tdm-formplugin"), "dispatchConfirm");
    }

    private static void dispatch(IFormView view, List<Object> pkIds, String method, String caption, String callback) {
        Map<String, Object> params = new HashMap<>(4);
        // These keys and the values "calc" and "confirm" must match what AssetTaxCardTask reads.
        params.put("pkIds", pkIds);
        params.put("method", method);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(view.getFormShowParameter().getAppId());
        // The job runs as the current user with the current language.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(caption);
        // A fresh random id on each dispatch, so repeated clicks start separate jobs.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(AssetTaxCardTask.class.getName());
        jobInfo.setParams(params);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(new CloseCallBack(LIST_PLUGIN, callback));
        // The user can send the progress form to the background while the job keeps running.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(AssetTaxCardTaskClick.class.getName());
        JobForm.dispatch(jobFormInfo, view);
    }
}
