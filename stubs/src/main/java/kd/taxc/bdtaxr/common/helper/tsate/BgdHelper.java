// Stand-in of the host platform's tax base module for running this project here, not that module's code.
package kd.taxc.bdtaxr.common.helper.tsate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Customs declaration download. No download service is reachable here: the configured mode comes
 * from a stored tsate_bgd_config record, and a request is recorded as a collection task
 * (tsate_declare_record) for the task monitor, or refused when nothing is configured.
 */
public class BgdHelper {
    public static String getBgdMode() {
        List<DynamicObject> configs = Store.find("tsate_bgd_config", null);
        return configs.isEmpty() ? "" : configs.get(0).getString("mode");
    }

    public static TaxResult<Long> downloadBgd(Long orgId, String dateType, Date startDate, Date endDate, String declarationNo, String clearanceFlag) {
        if (getBgdMode().isEmpty()) {
            return TaxResult.fail("The customs declaration download is not configured.");
        }
        DynamicObject task = new DynamicObject(Meta.get("tsate_declare_record").entityType);
        task.set("org", orgId);
        task.set("tasktype", "CKBGDXZ");
        task.set("datetype", dateType);
        task.set("startdate", startDate);
        task.set("enddate", endDate);
        task.set("declarationno", declarationNo);
        task.set("clearanceflag", clearanceFlag);
        task.set("status", "0");
        Store.save(task);
        return new TaxResult<>(Store.pk(task));
    }
}
