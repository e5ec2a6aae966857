// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Operations;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Runs an entity's operation on stored records through the operation pipeline. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks, EntityMetadataCache.getDataEntityType(entityNumber));
        OperationResult result = Operations.execute(entityNumber, operationKey, objs);
        Host.log("operation: " + entityNumber + " " + operationKey + (result.isSuccess() ? " ok" : " failed: " + result.getMessage()));
        return result;
    }
}
