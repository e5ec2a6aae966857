package kd.taxc.tdm.formplugin.parameter;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.taxc.tdm.formplugin.Seed;

import org.junit.Test;

public class BaseTdmParameterFormPluginTest {
	@Test
	public void dataSourceIsKeptWhileItsOwnSyncIsOn() {
		Seed.example("data-i15.json");
		IDataModel model = Host.open("tdm_base_parameter", null, new HashMap<>()).getModel();
		model.setValue("datasrc", "ierp");
		model.setValue("asset_datasrc", "fa");
		model.setValue("datasrc", null);
		assertEquals("", model.getValue("datasrc"));
		model.setValue("datasrc", "ierp");
		model.setValue("syncrpt", true);
		model.setValue("datasrc", null);
		assertEquals("ierp", model.getValue("datasrc"));
		// Clearing the asset data source touches neither the report data source nor, with its sync off, itself.
		model.setValue("asset_datasrc", null);
		assertEquals("", model.getValue("asset_datasrc"));
		assertEquals("ierp", model.getValue("datasrc"));
		model.setValue("asset_datasrc", "fa");
		model.setValue("asset_sync", true);
		model.setValue("asset_datasrc", null);
		assertEquals("fa", model.getValue("asset_datasrc"));
		// Report sync on with no report data source: clearing the asset data source leaves the report one empty.
		model.setValue("asset_sync", false);
		model.setValue("syncrpt", false);
		model.setValue("datasrc", null);
		model.setValue("syncrpt", true);
		model.setValue("asset_datasrc", null);
		assertEquals("", model.getValue("datasrc"));
		assertEquals("", model.getValue("asset_datasrc"));
	}
}
