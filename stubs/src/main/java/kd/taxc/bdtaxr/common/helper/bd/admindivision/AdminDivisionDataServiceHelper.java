// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.bd.admindivision;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/** Administrative divisions (bd_admindivision): name, fullname, level. */
public class AdminDivisionDataServiceHelper {
    public static TaxResult<DynamicObject[]> getByIds(List<Long> ids) {
        return new TaxResult<>(Store.find("bd_admindivision", new QFilter[]{new QFilter("id", "in", ids)}).toArray(new DynamicObject[0]));
    }
}
