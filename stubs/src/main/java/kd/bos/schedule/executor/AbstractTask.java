// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.host.Host;

/** A scheduled task: the host starts it by class name; a job's task feeds back progress and custom data. */
public abstract class AbstractTask {
    private int progress;
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int progress) {
        this.progress = progress;
    }

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        Host.log("progress: " + progress + " " + desc);
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        this.customData = data;
    }

    public int progress() {
        return progress;
    }

    public Map<String, Object> customData() {
        return customData;
    }
}
