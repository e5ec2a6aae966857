// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
