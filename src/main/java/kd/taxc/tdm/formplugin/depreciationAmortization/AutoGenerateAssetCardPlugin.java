/*
 * Lets the user choose accounting organisations and a month range, then runs a realtime background
 * job (AutoGenerateTask) that generates tax asset card data, while a progress form is shown.
 * afterCreateNewData fills the default organisation and dates. A successful "confirm" operation in
 * afterDoOperation turns the form values into an organisation id-to-name map and a list of months.
 * The two dispatch overloads pack these into job parameters and open the progress form. When the
 * progress form closes with data, closedCallBack passes that data to the parent view and closes
 * this form.
 */
package kd.taxc.tdm.formplugin.depreciationAmortization;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.assettaxcard.AssetTaxCardTaskClick;
import kd.taxc.tdm.business.depreciation.task.AutoGenerateTask;

/**
 * @Description 自动生产资产卡片数据
 */
public class AutoGenerateAssetCardPlugin extends AbstractFormPlugin{

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("btnok");
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        if(StringUtil.isNotBlank(orgid)){
            // The organisation field takes an array of ids, so the single "orgid" custom parameter
            // is wrapped in a one-element array. Long.parseLong throws NumberFormatException if
            // the parameter is not numeric.
            this.getModel().setValue("accountorgs",new Object[]{Long.parseLong(orgid)});
        }

        // Both dates default to day 1 of the previous month, so a form opened on any day of month
        // M starts with a one-month range covering month M-1.
        this.getModel().setValue("startdate",DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()),-1));
        this.getModel().setValue("enddate",DateUtils.addMonth(DateUtils.getFirstDateOfMonth(new Date()),-1));

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String confirm = "confirm";
        String operateKey = evt.getOperateKey();
        // Only a successful "confirm" operation starts the job; other operations, or a failed
        // confirm, do nothing here.
        if (confirm.equals(operateKey) && evt.getOperationResult().isSuccess()) {
            DynamicObjectCollection accountorgs = (DynamicObjectCollection)this.getModel().getValue("accountorgs");
            // Both ends are moved to the first day of their month so that getPreDate can step
            // whole months and compare month starts directly.
            Date startdate = DateUtils.getFirstDateOfMonth((Date)this.getModel().getValue("startdate"));
            Date enddate = DateUtils.getFirstDateOfMonth((Date)this.getModel().getValue("enddate"));
            List<String> daterange = getPreDate(startdate,enddate);

            // The map key is the organisation id and the value is its name. The merge function
            // keeps the first entry when an id appears twice, so toMap does not throw on
            // duplicates.
            Map<String, String> accountorgMap = accountorgs.stream().
                    collect(Collectors.toMap(k -> k.getString("fbasedataid_id"),
                            v -> v.getDynamicObject("fbasedataid").getString("name"),
                            (k1, k2) -> k1));

            dispatch(accountorgMap,daterange);
        }
    }

    /**
     * 分派自动生成资产卡片任务
     * @param accountorgMap
     * @param daterange
     */
    private void dispatch(Map<String, String> accountorgMap, List<String> daterange) {
        // The job receives three parameters: "orgmap" (id to name), "daterange" (formatted month
        // starts) and "method" set to "auto".
        Map<String,Object> params = new HashMap<>(16);
        params.put("orgmap",accountorgMap);
        params.put("daterange",daterange);
        params.put("method","auto");
        dispatch(params);
    }


    /**
     * 获取日期列表
     * @param startdate
     * @param enddate
     * @return
     */
    public static List<String> getPreDate(Date startdate, Date enddate) {
        // The month list includes both ends. A start at day 1 of month A and an end at day 1 of
        // month A+2 give three entries, one per month. If the start is after the end, the list is
        // empty.
        List<String> dateList = new ArrayList<>();

        Date currentDate = startdate;
        while (currentDate.compareTo(enddate) <= 0) {
            dateList.add(DateUtils.format(currentDate));
            currentDate = DateUtils.addMonth(currentDate, 1);
        }
        return dateList;
    }

    /**
     * Builds a realtime job with a fresh random UUID as its id, run as the current user and
     * language. The job runs AutoGenerateTask with the given parameters and is shown through
     * JobForm with a progress caption. The form can be sent to the background. Its close callback,
     * "taskcloseback", returns control to closedCallBack, and clicks on the progress bar are
     * handled by AssetTaxCardTaskClick.
     */
    private void dispatch(Map<String,Object> customParams) {
        // 1.准备被调用的任务的参数
        String appId = this.getView().getFormShowParameter().getAppId();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("自动生成任务进度", "AutoGenerateAssetCardPlugin_0",
                "taxc-tdm-formplugin", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(AutoGenerateTask.class.getName());
        jobInfo.setParams(customParams);
        jobInfo.setRunByLang(Lang.get());
        //设置一个关闭回调函数
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("税务资产卡片数据计算进度", "AutoGenerateAssetCardPlugin_1",
                "taxc-tdm-formplugin", new Object[0]));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        //点击进度条的监听处理类
        jobFormInfo.setClickClassName(AssetTaxCardTaskClick.class.getName());
        JobForm.dispatch(jobFormInfo, this.getView());
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Return data is forwarded only when the progress form returns non-empty data, and only
        // then does this form close. Otherwise it stays open.
        if(EmptyCheckUtils.isNotEmpty(evt.getReturnData())){
            Object returnData = evt.getReturnData();
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
