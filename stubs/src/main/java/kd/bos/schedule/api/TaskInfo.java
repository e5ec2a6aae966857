// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.schedule.api;

/** A run of a job: its status, progress and the custom data the task fed back (JSON). */
public class TaskInfo {
    private String id;
    private String jobId;
    private String status;
    private int progress;
    private String data;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    /** Ended: completed or failed. */
    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status);
    }
}
