/*
 * Adjusts imported work-hour detail rows. initImportData marks every row as created by import.
 * beforeImportData then rewrites the row's development project number using the matching project
 * record of the row's tax organization, and sets a fixed share type.
 */
package kd.taxc.tdm.formplugin.rdworkhours;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RdWorkHoursDetailEditPlugin extends AbstractFormPlugin {

    @Override
    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        for (Map<String, Object> sourceData : sourceDataList) {
            // Applied to the whole batch before any row is processed, so every imported row
            // carries the same creation marker.
            sourceData.put("billcretype", "import");
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
        Map<String,Object> data = e.getSourceData();
        // Assumes the import supplies devproject and taxorg as nested maps, with a number on the
        // project and a Long id on the organization.
        Map<String,Object> devProjectData = (Map<String,Object>)data.get("devproject");
        String baseProject = (String)devProjectData.get("number");
        Map<String,Object> taxOrgData = (Map<String,Object>)data.get("taxorg");
        Long orgId = (Long)taxOrgData.get("id");

        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("baseproject.number", "=", baseProject);
        // Finds the project record (rdesd_yfxmxx) of this organization whose base project has the
        // imported number. Its own number then replaces the imported one.
        DynamicObject project = QueryServiceHelper.queryOne("rdesd_yfxmxx", "number", filter.toArray());
        if(project != null){
            devProjectData.put("number", project.getString("number"));
        }
        // The share type is set whether or not a matching project was found.
        devProjectData.put("sharetype", 1579822450672404480L);
    }
}
