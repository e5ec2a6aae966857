// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.host.Imports;
import kd.bos.host.Meta;

/** A row-by-row import plugin: beforeImportData, then importData (default: build and save the record, unless the row has logs). */
public interface IImportPlugin {
    default boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        return true;
    }

    default List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {
        if (!importlogs.isEmpty()) {
            return new ArrayList<>();
        }
        return Imports.save(Imports.entity(), data, option, importlogs);
    }

    default BillEntityType getImportMainEntityType(String billFormId) {
        return Meta.get(billFormId).entityType;
    }
}
