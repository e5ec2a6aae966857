// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/** Deletes records straight from the store, with no operation plugins. */
public class DeleteServiceHelper {
    public static int delete(String entity, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.delete(entity, pk) ? 1 : 0;
        }
        return count;
    }

    /** Deletes the records that pass all the filters. */
    public static int delete(String entity, QFilter[] filters) {
        return delete(entity, Store.find(entity, filters).stream().map(DynamicObject::getPkValue).toArray());
    }
}
