// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    String getMessage();
}
