// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

import java.util.Map;

/** What a view sends its client: field formats and actions. */
public interface IClientViewProxy {
    void setNumFmtInfo(String key, Map<String, Object> info);

    void addAction(String action, Object param);
}
