// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.host.Imports;

/** A batch import plugin: beforeSave on the rows, then save what is left. */
public abstract class BatchImportPlugin {
    public AbstractOperateWebApi getSaveWebApi() {
        return null;
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Default save: each row resolved and saved through the entity's save operation. */
    protected void save(List<ImportBillData> billdatas, ImportLogger logger) {
        for (ImportBillData row : billdatas) {
            List<ImportLog> logs = new ArrayList<>();
            Imports.save(Imports.entity(), row.getData(), logs);
            for (ImportLog log : logs) {
                logger.log(row.getStartIndex(), log.getMessage()).fail();
            }
        }
    }

    public void importRows(List<ImportBillData> billdatas, ImportLogger logger) {
        List<ImportBillData> rows = new ArrayList<>(billdatas);
        beforeSave(rows, logger);
        save(rows, logger);
    }
}
