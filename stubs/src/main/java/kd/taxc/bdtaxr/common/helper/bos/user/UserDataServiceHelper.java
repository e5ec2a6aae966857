// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.bos.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class UserDataServiceHelper {
    /** The user's name, or a refusal when there is no such user. */
    public static TaxResult<String> queryUserNameByIds(Long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        return user == null ? TaxResult.fail("no user " + userId) : new TaxResult<>(user.getString("name"));
    }
}
