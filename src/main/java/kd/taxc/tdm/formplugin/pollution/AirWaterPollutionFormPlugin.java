/*
 * During import, pollution base data is fetched once for all imported "number" values. Each source
 * row then passes its matching base records to AirWaterTaxSourceService.setColumnData, which fills
 * the row's columns and appends any problems to that row's own error buffer. A non-blank buffer
 * adds a cancel message for the import. Rows whose number matches no base record are not handed to
 * the service and get no message.
 */
package kd.taxc.tdm.formplugin.pollution;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.taxc.tdm.business.taxsource.AirWaterTaxSourceService;
import kd.taxc.tdm.business.taxsource.SolidWasteService;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * 大气和水污染采集导入数据处理
 *
 */
public class AirWaterPollutionFormPlugin extends AbstractBillPlugIn {
	AirWaterTaxSourceService airWaterTaxSourceService = new AirWaterTaxSourceService();
	public void initImportData(InitImportDataEventArgs e) {
		List<Map<String, Object>> sourceDataList = e.getSourceDataList();
		List<Object> numberList = sourceDataList.stream().map(s -> s.get("number")).collect(Collectors.toList());
		DynamicObjectCollection pollutionBaseDatas = SolidWasteService.getPollutionBaseData(numberList);

		for (Map<String, Object> sourceData : sourceDataList) {
			StringBuilder errors = new StringBuilder();
			String number = (String) sourceData.get("number");
			// Base records with a null number are dropped before comparing. A source row whose own
			// number is null therefore matches nothing.
			List<DynamicObject> results = pollutionBaseDatas.stream()
			 .filter(s -> s.getString("number")!=null)
			 .filter(s -> s.getString("number").equals(number))
			 .collect(Collectors.toList());
			if (results.size() > 0) {
				 airWaterTaxSourceService.setColumnData(sourceData, results,errors);
				// errors is this row's own, so each cancel message holds only this row's errors.
				if (StringUtil.isNotBlank(errors.toString())){
					e.addCancelMessage(0,0,0,errors.toString());
				}
			}
		}
	}
}
