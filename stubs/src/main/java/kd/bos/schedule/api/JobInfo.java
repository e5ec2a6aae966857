// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

/** A job to run: its task class and parameters. */
public class JobInfo {
    private String id;
    private String name;
    private String appId;
    private long runByUserId;
    private Lang runByLang;
    private JobType jobType;
    private String taskClassname;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The number is dropped in this stub, while the platform's JobInfo keeps it as the job's
     * number.
     */
    public void setNumber(String number) {
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
