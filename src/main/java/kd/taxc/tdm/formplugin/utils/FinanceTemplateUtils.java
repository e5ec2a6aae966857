/*
 * Builds an Excel (xlsx) template for entering financial report figures, fills it from saved data,
 * and publishes it as a temporary download. downFinanceExcelFile drives the flow: it reads
 * amount-column titles with queryEntityFieldName, lays out the sheet with buildExcel, then writes
 * the bytes and stores them with upload. The sheet has four header rows of label/value pairs, a
 * title row with item code, item name and one column per amount field, then one row per template
 * item. Report data comes from queryReportDatas, keyed by row field, and the yes/no converters map
 * the adjustment flag between stored and displayed forms.
 */
package kd.taxc.tdm.formplugin.utils;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.taxc.tdm.common.util.DateUtils;
import kd.taxc.tdm.common.util.StringUtil;
import kd.taxc.tdm.formplugin.constant.FinanceReportMappingEnum;
import kd.taxc.tdm.formplugin.constant.MainTableFieldEnum;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 财务报表模板工具类
 */
@SdkDeprecated
public class FinanceTemplateUtils {

	/**
	 * 日志
	 */
	private static Log logger = LogFactory.getLog(FinanceTemplateUtils.class);

	/**
	 * 财务报表模板
	 */
	private static final String TDM_FINANCE_TEMPLATE = "tdm_finance_template";

	/**
	 * 模板类型
	 */
	private static final String TCTB_TEMPLATE_TYPE = "tctb_template_type";

	/**
	 * 加载数据
	 */
	public static DynamicObject getTemplateObject(Long templateId) {
		// A null id returns null without touching the data service.
		if (templateId == null) {
			return null;
		}
		return BusinessDataServiceHelper.loadSingle(templateId, TDM_FINANCE_TEMPLATE);
	}
	
	/**
	 * 查询模板
	 */
	public static DynamicObject getTemplateByName(String name) {
		// A blank name returns null. Otherwise queryOne returns a light row holding only id,
		// number, name and the template type's name and number, not a full loadable object.
		if(StringUtils.isBlank(name)) {
			return null;
		}
		QFilter filter = new QFilter("name", "=", name);
		return QueryServiceHelper.queryOne(TDM_FINANCE_TEMPLATE, "id,number,name,templatetype.name,templatetype.number", new QFilter[] {filter});
	}
	
	/**
	 * An unknown type (blank entity name) yields an empty map. Otherwise every row whose sbbid
	 * matches is keyed by the string value of the type's row field; buildExcel later looks these
	 * keys up by each template item's item_id.
	 */
	public static Map<String, DynamicObject> queryReportDatas(String type, Long sbbid) {
		String entityName = FinanceReportMappingEnum.getEntityNameByType(type);
		if (StringUtils.isNotBlank(entityName)) {
			QFilter filter = new QFilter("sbbid", "=", String.valueOf(sbbid));
			DynamicObject[] colls = BusinessDataServiceHelper.load(entityName, 
					FinanceReportMappingEnum.getSelectFieldByType(type), new QFilter[] {filter});
			Map<String, DynamicObject> result = new HashMap<>(colls.length);
			String rowKey = FinanceReportMappingEnum.getRowFieldByType(type);
			for (DynamicObject obj : colls) {
				// If two rows share the same row key, the later one overwrites the earlier, so
				// only one row per key survives.
				result.put(obj.getString(rowKey), obj);
			}
			return result;
		}
		return new HashMap<>();
	}
	
	/**
	 * The result keeps only the entity properties listed as amount fields for the type, in the
	 * entity's property order. buildExcel uses it just to look up titles, so fields missing from
	 * it get an empty title.
	 */
	public static Map<String, LocaleString> queryEntityFieldName(String type) {
		List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
		String entityName = FinanceReportMappingEnum.getEntityNameByType(type);
		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
		Map<String, EntityType> entityMap = mainEntityType.getAllEntities();
		DataEntityPropertyCollection pros = entityMap.get(entityName).getProperties();
		LinkedHashMap<String, LocaleString> nameMap = new LinkedHashMap<>(pros.size());
		pros.forEach(r -> {
			String fieldKey = r.getName();
			if(amountFields.contains(fieldKey)) {
				nameMap.put(fieldKey, r.getDisplayName());
			}
		});
		return nameMap;
	}
	
	/**
	 * 下载excel文件
	 */
	public static String downFinanceExcelFile(String type, String typeName, DynamicObject headDatas, 
			Map<String, DynamicObject> reportDatas, DynamicObjectCollection templateItems) {
		// The workbook's type-name cell shows the template's name when head data exists, but the
		// file name always uses typeName. Returns the download URL, or "" if saving fails.
		Map<String, LocaleString> fieldNameMap = FinanceTemplateUtils.queryEntityFieldName(type);
		String name = headDatas == null ? typeName : headDatas.getString("template.name");
		XSSFWorkbook workbook = FinanceTemplateUtils.buildExcel(type, name, headDatas, reportDatas, templateItems, fieldNameMap);
		return upload(typeName, workbook);
	}
	
	/**
	 * 生成财务报表模板Excel
	 */
	public static XSSFWorkbook buildExcel(String type, String typeName, DynamicObject headDatas, 
			Map<String, DynamicObject> reportDatas, DynamicObjectCollection templateItems, Map<String, LocaleString> fieldNameMap) {
		// Layout is fixed by row index: rows 0 to 3 hold label/value pairs at columns 0-1 and 2-3,
		// row 4 holds the column titles, and item rows start at row 5.
		XSSFWorkbook workbook = new XSSFWorkbook();

		//创建sheet
		XSSFSheet sheet = workbook.createSheet();
		//设置默认列宽
		sheet.setDefaultColumnWidth(18);
		//创建单元格格式
		XSSFCellStyle textStyle = getTextCellStyle(workbook, HorizontalAlignment.CENTER, (short) 0);
		XSSFCellStyle leftStyle = getTextCellStyle(workbook, HorizontalAlignment.LEFT, (short) 0);
		// itemStyle needs its own instance because it is changed to wrap and top-align below. Each
		// getTextCellStyle call creates a new style, so leftStyle is not affected.
		XSSFCellStyle itemStyle = getTextCellStyle(workbook, HorizontalAlignment.LEFT, (short) 0);
		itemStyle.setWrapText(true);
		itemStyle.setVerticalAlignment(VerticalAlignment.TOP);
		// Red font is used for the labels of org code, type, period and the adjustment flag; other
		// labels use leftStyle.
		XSSFCellStyle redStyle = getTextCellStyle(workbook,HorizontalAlignment.LEFT,IndexedColors.RED.getIndex());
		//创建批注
		XSSFDrawing draw = sheet.createDrawingPatriarch();
		// Each anchor gives a comment box's corners as (column, row) pairs. The first spans
		// columns 3 to 5 and rows 3 to 6, and each next box moves one column and one row, so the
		// three boxes don't sit exactly on top of each other.
		XSSFComment comment1 = draw.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) 3, 3,(short) 5, 6));
		XSSFComment comment2 = draw.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) 4, 4,(short) 6, 7));
		XSSFComment comment3 = draw.createCellComment(new XSSFClientAnchor(0, 0, 0, 0, (short) 5, 5,(short) 7, 8));
		comment1.setString(new XSSFRichTextString(ResManager.loadKDString("示例：2018-08", "FinanceTemplateUtils_0", "taxc-tdm-formplugin")));
		comment2.setString(new XSSFRichTextString(ResManager.loadKDString("选项，是/否", "FinanceTemplateUtils_1", "taxc-tdm-formplugin")));
		comment3.setString(new XSSFRichTextString(ResManager.loadKDString("文本", "FinanceTemplateUtils_2", "taxc-tdm-formplugin")));
		XSSFRow headRow1 = sheet.createRow(0);
		XSSFRow headRow2 = sheet.createRow(1);
		XSSFRow headRow3 = sheet.createRow(2);
		XSSFRow headRow4 = sheet.createRow(3);
		//编制组织编码，名称
		String orgnumbertext = ResManager.loadKDString("编制组织编码：", "FinanceTemplateUtils_3", "taxc-tdm-formplugin");
		String orgnametext = ResManager.loadKDString("编制组织名称：", "FinanceTemplateUtils_4", "taxc-tdm-formplugin");
		String orgnumbervalue = "";
		String orgnamevalue = ""; 
		String periodvalue = "";
		//帐簿类型，适用期间，是否调整，调整期间
		String accountbookstype = "";

		String isAdjust = ResManager.loadKDString("否", "FinanceTemplateUtils_5", "taxc-tdm-formplugin");
		String adjPeri = "";
		// Without head data, every value cell stays empty except the adjustment flag, which
		// defaults to 否.
		if(headDatas != null) {
			orgnumbervalue = headDatas.getString(MainTableFieldEnum.getFieldKeyByCode("org"));
			orgnamevalue = headDatas.getString("org.name");
			periodvalue = DateUtils.format(headDatas.getDate(MainTableFieldEnum.getFieldKeyByCode("period")), "yyyy-MM");
			accountbookstype = headDatas.getString(MainTableFieldEnum.getFieldKeyByCode("accountbookstype"));
			// convertForExport gives 是 only for the exact string "true"; anything else, including
			// null, shows 否.
			isAdjust = convertForExport(headDatas.getString(MainTableFieldEnum.getFieldKeyByCode("isadjust")));
			adjPeri = headDatas.getString(MainTableFieldEnum.getFieldKeyByCode("adjperi"));
		}
		createHeadCell(orgnumbertext, orgnumbervalue, headRow1, redStyle, leftStyle, 0);
		createHeadCell(orgnametext, orgnamevalue, headRow1, leftStyle, leftStyle, 2);
		createHeadCell(MainTableFieldEnum.getDescByCode("type"), typeName, headRow2, redStyle, leftStyle, 0);		
		// createHeadCell returns the label cell (column 2), so the date-format hint attaches to
		// the label and not to the value at column 3.
		XSSFCell periodCell = createHeadCell(MainTableFieldEnum.getDescByCode("period"), periodvalue, headRow2, redStyle, leftStyle, 2);		
		periodCell.setCellComment(comment1);
		XSSFCell isadjustCell = createHeadCell(MainTableFieldEnum.getDescByCode("isadjust"), isAdjust, headRow3, redStyle, leftStyle, 0);
		String[] options = new String[] {ResManager.loadKDString("是", "FinanceTemplateUtils_6", "taxc-tdm-formplugin"), 
				ResManager.loadKDString("否", "FinanceTemplateUtils_5", "taxc-tdm-formplugin")};
		DataValidationHelper dvHelper = sheet.getDataValidationHelper();  
		// The range is row 2, column 1 only, which is the value cell beside the adjustment label
		// at column 0 of headRow3.
		CellRangeAddressList addressList = new CellRangeAddressList(2, 2, 1, 1); 
		//加载下拉列表内容   
		DataValidationConstraint dvConstraint = dvHelper.createExplicitListConstraint(options);  
		//数据有效性对象    
		DataValidation dataValidation = dvHelper.createValidation(dvConstraint, addressList);   
		//设置下拉框        
		dataValidation.setShowErrorBox(true);      
		dataValidation.setSuppressDropDownArrow(true);      
		sheet.addValidationData(dataValidation);  
		isadjustCell.setCellComment(comment2);
		XSSFCell adjperiCell = createHeadCell(MainTableFieldEnum.getDescByCode("adjperi"), adjPeri, headRow3, leftStyle, leftStyle, 2);
		adjperiCell.setCellComment(comment3);
		createHeadCell(MainTableFieldEnum.getDescByCode("accountbookstype"), accountbookstype, headRow4, leftStyle, leftStyle, 0);
		// An empty label/value pair gives row 3 four bordered cells like the rows above.
		createHeadCell("", "", headRow4, leftStyle, leftStyle, 2);
		headRow1.setHeightInPoints(20);
		headRow2.setHeightInPoints(20);
		headRow3.setHeightInPoints(20);
		headRow4.setHeightInPoints(20);
		//4-表格头
		XSSFRow itemTitleRow = sheet.createRow(4);
		XSSFCellStyle titleStyle = FinanceTemplateUtils.getCommonCellStyle( workbook, "TEXT"); 
		// This overrides the white fill set by getCommonCellStyle; the solid fill pattern set
		// there makes the grey show.
		titleStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		titleStyle.setAlignment(HorizontalAlignment.CENTER);
		titleStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		String itemnumbertext = ResManager.loadKDString("项目编码", "FinanceTemplateUtils_7", "taxc-tdm-formplugin");
		String itemnametext = ResManager.loadKDString("项目名称", "FinanceTemplateUtils_8", "taxc-tdm-formplugin");
		createCell(itemnumbertext, itemTitleRow, titleStyle, 0);
		createCell(itemnametext, itemTitleRow, titleStyle, 1);
		//取金额字段名称
		int titleIndex = 2;
		List<String> amountFields = FinanceReportMappingEnum.getAmountFieldByType(type);
		for(String field : amountFields) {
			String fieldName = "";
			if(fieldNameMap.containsKey(field)) {
				fieldName = fieldNameMap.get(field).getLocaleValue();
			}
			createCell(fieldName, itemTitleRow, titleStyle, titleIndex);
			titleIndex++;
		}
		// With no items, the sheet has only the header rows and the title row.
		if(templateItems != null && templateItems.size() > 0) {
			//5-数据表格内容
			int rowIndex = 5;
			XSSFCellStyle amountStyle = FinanceTemplateUtils.getCommonCellStyle(workbook, "0.00"); 
			for(DynamicObject item : templateItems) {
				XSSFRow itemRow = sheet.createRow(rowIndex);
				//项目编码
				String itemNumber = item.getString("item.number");
				createCell(itemNumber, itemRow, textStyle, 0);
				String itemName = item.getString("item.name");
				createCell(itemName, itemRow, itemStyle, 1);
				DynamicObject reportData = null;
				String itemkey = item.getString("item_id"); 
				// The match works only when the report data's row field holds the same value as
				// the item's item_id string.
				if(reportDatas != null && reportDatas.containsKey(itemkey)) {
					reportData = reportDatas.get(itemkey);
				}
				int cellIndex = 2;
				for(String field : amountFields) {
					// There are three cases. With no report data at all, each cell is styled but
					// left blank. With data that has no row for this item, each cell gets 0.00.
					// Otherwise the field value is rounded half-up to two places, e.g. 12.345
					// becomes 12.35.
					if(reportDatas == null || reportDatas.size() == 0) {
						createAmountCell(null, itemRow, amountStyle, cellIndex);
					}else {
						if(reportData != null) {
							BigDecimal value = reportData.getBigDecimal(field).setScale(2, BigDecimal.ROUND_HALF_UP);
							createAmountCell(value, itemRow, amountStyle, cellIndex);
						}else {
							BigDecimal value = BigDecimal.ZERO.setScale(2, BigDecimal.ROUND_HALF_UP);
							createAmountCell(value, itemRow, amountStyle, cellIndex);
						}
					}
					cellIndex++;
				}
				itemRow.setHeightInPoints(16);
				rowIndex++;
			}

		}
		return workbook;
	}
	/**
	 * 创建带文字的单元格样式
	 */
	public static XSSFCellStyle getTextCellStyle(XSSFWorkbook workbook, HorizontalAlignment align, short color) {
		// A color of 0 keeps the workbook's default font; only a positive color index makes and
		// sets a new font.
		XSSFCellStyle commonStyle = getCommonCellStyle(workbook, "TEXT");
		commonStyle.setAlignment(align);
		commonStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		if(color > 0) {
			//字体颜色
			Font font = workbook.createFont();
			font.setColor(color);
			commonStyle.setFont(font);
		}

		return commonStyle;
	}
	/**
	 * 创建普通单元格样式
	 */
	public static XSSFCellStyle getCommonCellStyle(XSSFWorkbook workbook, String format) {
		// Every call creates a new style, so callers may change what they get back without
		// affecting other cells. All styles get thin black borders and a solid white fill.
		XSSFCellStyle commonStyle = workbook.createCellStyle();
		//边框
		commonStyle.setBorderTop(BorderStyle.THIN);
		commonStyle.setBorderRight(BorderStyle.THIN);
		commonStyle.setBorderBottom(BorderStyle.THIN);
		commonStyle.setBorderLeft(BorderStyle.THIN);
		//边框颜色
		XSSFColor color = new XSSFColor(Color.BLACK, null);
		commonStyle.setTopBorderColor(color);
		commonStyle.setRightBorderColor(color);
		commonStyle.setBottomBorderColor(color);
		commonStyle.setLeftBorderColor(color);
		//背景
		commonStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		// getFormat returns the index of the given format string and adds the string to the
		// workbook's format table if it is not there yet.
		XSSFDataFormat fmt = workbook.createDataFormat();
		commonStyle.setDataFormat(fmt.getFormat(format));
		commonStyle.setFillForegroundColor(IndexedColors.WHITE.getIndex());
		return commonStyle;
	}
	/**
	 * 创建头部单元格
	 */
	public static XSSFCell createHeadCell(String cellName, String cellValue, XSSFRow row, XSSFCellStyle cellStyle1, XSSFCellStyle cellStyle2, int index) {
		// The label goes at index and the value at index + 1. The label cell is returned so the
		// caller can attach a comment or check to it.
		XSSFCell cell = createCell(cellName, row, cellStyle1, index);
		createCell(cellValue, row, cellStyle2, index + 1);
		return cell;
	}
	/**
	 * 创建普通单元格
	 */
	public static XSSFCell createCell(String value, XSSFRow row, XSSFCellStyle cellStyle, int index) {
		// createCell makes a new cell at index in place of any cell already there.
		XSSFCell cell = row.createCell(index);
		cell.setCellValue(value);
		if(cellStyle != null) {
			cell.setCellStyle(cellStyle);
		}
		return cell;
	}
	/**
	 * 创建金额单元格
	 */
	public static XSSFCell createAmountCell(BigDecimal value, XSSFRow row, XSSFCellStyle cellStyle, int index) {
		XSSFCell cell = row.createCell(index);
		// A null value leaves a blank cell that still carries the style, so the borders and number
		// format show.
		if(value != null) {
			// The value is stored as a double; the two-decimal display comes from the "0.00" cell
			// style, not from the BigDecimal scale.
			cell.setCellValue(value.doubleValue());
		}
		if(cellStyle != null) {
			cell.setCellStyle(cellStyle);
		}
		return cell;	
	}
	/**
	 * 输出excel文件
	 */
	public static String upload(String name, XSSFWorkbook workbook) {
		// The file name adds the current month and day, e.g. name "report" on 15 March gives
		// "report_0315.xlsx".
		String fileName = name + "_" + DateUtils.format(new Date(), "MMdd") + ".xlsx";
		try {
			OutputStream outputStream = new ByteArrayOutputStream();
			workbook.write(outputStream);
			// The written bytes are copied into a new input stream so the temp file cache can read
			// the workbook back.
			InputStream inputStream = parse(outputStream);
			return CacheFactory.getCommonCacheFactory().getTempFileCache()
					.saveAsUrl(fileName, inputStream, 5000);
		} catch (Exception e) {
			// Any failure, whether writing the workbook or saving the file, is only logged, and
			// the method then returns "".
			logger.error("FinanceTemplateUtils upload", e);
		}
		return "";
	}
	
	/**
	 * The stream must really be a ByteArrayOutputStream; any other type fails the cast with a
	 * ClassCastException.
	 */
	public static ByteArrayInputStream parse(OutputStream out) throws Exception{
		ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
		return new ByteArrayInputStream(baos.toByteArray());
	}
	
	/**
	 * 导入文件类型转换
	 */
	public static String convertForImport(String str) {
		String res;
		// Only the exact 是 and 否 strings map to "1" and "0"; any other text, blank or null gives
		// null.
		if(StringUtil.equals(str, ResManager.loadKDString("是", "FinanceTemplateUtils_6", "taxc-tdm-formplugin"))) {
			res = "1";
		}else if(StringUtil.equals(str, ResManager.loadKDString("否", "FinanceTemplateUtils_5", "taxc-tdm-formplugin"))){
			res = "0";
		}else {
			res = null;
		}
		return res;
	}
	
	/**
	 * 导出文件类型转换
	 */
	public static String convertForExport(String str) {
		String res;
		// Only the exact lowercase "true" counts as yes.
		if(StringUtil.equals(str, "true")) {
			res = ResManager.loadKDString("是", "FinanceTemplateUtils_6", "taxc-tdm-formplugin");
		}else{
			res = ResManager.loadKDString("否", "FinanceTemplateUtils_5", "taxc-tdm-formplugin");
		}
		return res;
	}
}
