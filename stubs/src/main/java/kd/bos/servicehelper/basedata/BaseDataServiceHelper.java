// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Base data control: here every org shares all base data, so the scope filter lets every record through. */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "is not null");
    }
}
