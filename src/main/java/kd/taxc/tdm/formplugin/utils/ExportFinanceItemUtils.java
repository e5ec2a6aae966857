/*
 * Builds an in-memory workbook of one sheet with a centred title row and left-aligned item rows.
 * It then hands the workbook to FinanceTemplateUtils.upload under the text that ReportItemTreeEnum
 * gives for the node id.
 */
package kd.taxc.tdm.formplugin.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.tdm.formplugin.constant.ReportItemTreeEnum;

import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 报表项目导出
 */
public class ExportFinanceItemUtils {

	/**
	 * Writes the items, one row each (item number, then the values as given), under a title row,
	 * to a spreadsheet named after the report type, and returns the temporary file's URL.
	 */
	public static String downloadExcelFile(String nodeId, Map<String, List<String>> items) {
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet sheet = workbook.createSheet();
		sheet.setDefaultColumnWidth(18);
		XSSFCellStyle titleStyle = FinanceTemplateUtils.getTextCellStyle(workbook, HorizontalAlignment.CENTER, (short) 0);
		XSSFCellStyle textStyle = FinanceTemplateUtils.getTextCellStyle(workbook, HorizontalAlignment.LEFT, (short) 0);
		// Six title columns, the two after the name left blank. Item values are not matched to
		// these titles; they simply fill columns from index 1 onward.
		String[] titles = new String[] {
				ResManager.loadKDString("项目编码", "ExportFinanceItemUtils_0", "taxc-tdm-formplugin"),
				ResManager.loadKDString("项目名称", "ExportFinanceItemUtils_1", "taxc-tdm-formplugin"), "", "",
				ResManager.loadKDString("上级项目编码", "ExportFinanceItemUtils_2", "taxc-tdm-formplugin"),
				ResManager.loadKDString("上级项目名称", "ExportFinanceItemUtils_3", "taxc-tdm-formplugin")};
		XSSFRow titleRow = sheet.createRow(0);
		for (int i = 0; i < titles.length; i++) {
			FinanceTemplateUtils.createCell(titles[i], titleRow, titleStyle, i);
		}
		int rowIndex = 1;
		// Rows follow the map's iteration order, so the caller's map type decides the order in the
		// file.
		for (Map.Entry<String, List<String>> item : items.entrySet()) {
			XSSFRow row = sheet.createRow(rowIndex++);
			FinanceTemplateUtils.createCell(item.getKey(), row, textStyle, 0);
			int cellIndex = 1;
			// An empty list leaves only the code in the row; a list of more than five values runs
			// past the titled columns.
			for (String value : item.getValue()) {
				FinanceTemplateUtils.createCell(value, row, textStyle, cellIndex++);
			}
		}
		return FinanceTemplateUtils.upload(ReportItemTreeEnum.getTextById(nodeId), workbook);
	}
}
