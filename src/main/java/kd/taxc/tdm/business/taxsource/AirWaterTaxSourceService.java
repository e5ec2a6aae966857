/*
 * Fills an imported air or water pollution tax source row from the outlet's base records, chosen
 * by the row's pollutant number; a pollutant with no base record adds one error line instead.
 */
package kd.taxc.tdm.business.taxsource;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 大气和水污染税源：引入时用排污口基础信息填充
 */
public class AirWaterTaxSourceService {

	/**
	 * 在同一排污口的分录中找到引入行的污染物名称，带出引入行未填的排污口与分录信息；找不到时记入错误
	 */
	public void setColumnData(Map<String, Object> sourceData, List<DynamicObject> baseDatas, StringBuilder errors) {
		Object wrwmc = sourceData.get("wrwmc");
		// The pollutant number comes from the imported reference map; anything that is not a map
		// gives null, which matches no base record.
		String wrwmcNumber = wrwmc instanceof Map ? (String) ((Map<?, ?>) wrwmc).get("number") : null;
		// The first base record with the same pollutant number is used.
		Optional<DynamicObject> found = baseDatas.stream().filter(b -> b.getString("wrwmc") != null && b.getString("wrwmc").equals(wrwmcNumber)).findFirst();
		if (!found.isPresent()) {
			errors.append(String.format(ResManager.loadKDString("排污口%1$s的基础信息中没有污染物名称%2$s。", "AirWaterTaxSourceService_0", "taxc-tdm-formplugin"),
					sourceData.get("number"), wrwmcNumber)).append('\n');
			return;
		}
		DynamicObject baseData = found.get();
		SolidWasteService.putNumbers(sourceData, baseData, "org", "taxauthority", "wrwlb", "swrzl", "wrwzszm", "wrwpfljsff");
		// putIfAbsent keeps any outlet number and standard concentration the import already holds.
		sourceData.putIfAbsent("pfknum", baseData.getString("pfknum"));
		sourceData.putIfAbsent("bzndz", baseData.getBigDecimal("bzndz").toString());
	}
}
