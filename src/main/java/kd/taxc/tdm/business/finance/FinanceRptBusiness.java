/*
 * Saves finance report headers and detail rows, and derives a report type's extra amount fields
 * from the entity metadata of the entity mapped to that type in FinanceReportMappingEnum.
 */
package kd.taxc.tdm.business.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tdm.formplugin.constant.FinanceReportMappingEnum;

/**
 * 财务报表业务：报表主表与明细的保存、报表类型的扩展金额字段
 */
public class FinanceRptBusiness {

	private static final Log LOGGER = LogFactory.getLog(FinanceRptBusiness.class);

	/**
	 * 保存主表数据与明细（或附件）数据，任一保存失败时返回false
	 */
	public static boolean saveFinanceRptData(List<DynamicObject> mainDatas, List<DynamicObject> entryDatas) {
		// Headers are saved before entries. A null or empty list skips its save, and an exception
		// from either save is logged and turned into false.
		try {
			if (mainDatas != null && !mainDatas.isEmpty()) {
				SaveServiceHelper.save(mainDatas.toArray(new DynamicObject[0]));
			}
			if (entryDatas != null && !entryDatas.isEmpty()) {
				SaveServiceHelper.save(entryDatas.toArray(new DynamicObject[0]));
			}
			return true;
		} catch (Exception e) {
			LOGGER.error("FinanceRptBusiness saveFinanceRptData", e);
			return false;
		}
	}

	/**
	 * 报表类型的扩展金额字段：明细实体上标准金额字段之外的数值字段，没有时为空
	 */
	public static List<String> getExtFieldList(String type) {
		List<String> extFields = new ArrayList<>();
		String entityName = null;
		List<String> standardFields = null;
		// There is no break, so if several enum values share the type, the last match supplies the
		// entity and the standard fields.
		for (FinanceReportMappingEnum value : FinanceReportMappingEnum.values()) {
			if (value.getType().equals(type)) {
				entityName = value.getEntityName();
				standardFields = value.getAmountFields();
			}
		}
		// An unknown type gives an empty list.
		if (entityName == null) {
			return extFields;
		}
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
		// Reads the properties of the entity named entityName, taken from the metadata's entity
		// map.
		for (IDataEntityProperty property : entityType.getAllEntities().get(entityName).getProperties()) {
			// Only BigDecimal properties outside the standard amount fields are kept; with no
			// standard list, every decimal property counts.
			if (BigDecimal.class.equals(property.getPropertyType())
					&& (standardFields == null || !standardFields.contains(property.getName()))) {
				extFields.add(property.getName());
			}
		}
		return extFields;
	}
}
