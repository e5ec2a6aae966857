// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.host.Imports;

/** A batch import plugin: beforeSave on the rows, then save what is left. */
public abstract class BatchImportPlugin {
    protected ImportContext ctx;

    public AbstractOperateWebApi getSaveWebApi() {
        return null;
    }

    /** The key fields the import matches existing rows on when the option names none. */
    public String getDefaultKeyFields() {
        return "";
    }

    /** Whether rows are saved as one batch; here every batch import saves its rows one by one. */
    protected boolean isForceBatch() {
        return false;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Default save: each row resolved and saved through the entity's save operation. */
    protected ApiResult save(List<ImportBillData> billdatas, ImportLogger logger) {
        for (ImportBillData row : billdatas) {
            List<ImportLog> logs = new ArrayList<>();
            Imports.save(Imports.entity(), row.getData(), ctx.getOption(), logs);
            for (ImportLog log : logs) {
                logger.log(row.getStartIndex(), log.getMessage()).fail();
            }
        }
        return new ApiResult();
    }

    /** importtype "new" and the default key fields unless the option says otherwise; a failed result of save fails every row with its message. */
    public void importRows(List<ImportBillData> billdatas, ImportLogger logger, Map<String, Object> option) {
        Map<String, Object> opt = new HashMap<>(option);
        opt.putIfAbsent("importtype", "new");
        opt.putIfAbsent("KeyFields", getDefaultKeyFields());
        ctx = new ImportContext(opt);
        List<ImportBillData> rows = new ArrayList<>(billdatas);
        beforeSave(rows, logger);
        ApiResult result = save(rows, logger);
        if (result != null && !result.getSuccess()) {
            rows.forEach(r -> logger.log(r.getStartIndex(), result.getMessage()).fail());
        }
    }
}
