// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityId, DynamicObject data, String orgId);
}
