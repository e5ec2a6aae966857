// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/** Runs the job's task at once, then closes the progress form: the callback gets {"taskinfo": TaskInfo JSON}. */
public class JobForm {
    /**
     * Here the task runs on the caller's thread before dispatch returns. The platform's dispatch
     * instead hands the job to the schedule service and shows a progress form while the task runs.
     */
    public static void dispatch(JobFormInfo formInfo, IFormView view) {
        JobInfo job = formInfo.getJobInfo();
        Host.log("job: " + formInfo.getCaption() + " " + job.getTaskClassname());
        Map<String, Object> params = job.getParams() == null ? new HashMap<>()
                : JSON.parseObject(JSON.toJSONString(job.getParams()));
        AbstractTask task = Host.create(job.getTaskClassname());
        TaskInfo info = new TaskInfo();
        info.setId(UUID.randomUUID().toString());
        info.setJobId(job.getId());
        try {
            task.execute(RequestContext.get(), params);
            info.setStatus("COMPLETED");
        } catch (RuntimeException e) {
            info.setStatus("FAILED");
            Host.log("job failed: " + e.getMessage());
        }
        info.setProgress(task.progress());
        info.setData(task.customData() == null ? null : JSON.toJSONString(task.customData()));
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", JSON.toJSONString(info));
        ((FormView) view).callBack(formInfo.getCloseCallBack(), returnData);
    }
}
