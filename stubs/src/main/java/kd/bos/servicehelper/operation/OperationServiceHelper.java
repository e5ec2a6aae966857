// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Operations;
import kd.bos.host.Store;

/** Runs an entity's operation on stored records through the operation pipeline. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> objs = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.load(entityNumber, pk);
            if (obj != null) {
                objs.add(obj);
            }
        }
        OperationResult result = Operations.execute(entityNumber, operationKey, objs.toArray(new DynamicObject[0]));
        Host.log("operation: " + entityNumber + " " + operationKey + (result.isSuccess() ? " ok" : " failed: " + result.getMessage()));
        return result;
    }
}
