// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.operate.webapi;

/** The web API a batch import saves through; the stand-in saves through the entity's save operation. */
public abstract class AbstractOperateWebApi {
}
