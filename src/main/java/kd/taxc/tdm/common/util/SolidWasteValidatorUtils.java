/*
 * Validates a solid-waste tax-source record held as a field map. It does not throw; instead it
 * appends one localized message per broken rule to the caller's StringBuilder, each ending in a
 * newline, so nothing appended means the record passed.
 */
package kd.taxc.tdm.common.util;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 固体废物税源保存校验
 */
public class SolidWasteValidatorUtils {

	/** 产生量、贮存量、处置量、综合利用量，提示名称按同一顺序 */
	private static final String[] QUANTITIES = {"bydtfwcsl", "bygtfwccl", "bygtfwczl", "bygtfwzhlyl"};

	/**
	 * 数量不能为负数；贮存量与处置量之和不能大于产生量；减免性质代码16064004需有检测报告且综合利用量大于0
	 */
	public static void saveValid(Map<String, Object> data, StringBuilder errors) {
		// The names are loaded in the order of QUANTITIES, so names[i] labels the field at
		// QUANTITIES[i]; reordering one array without the other mislabels the messages.
		String[] names = {ResManager.loadKDString("本月固体废物产生量", "SolidWasteValidatorUtils_3", "taxc-tdm-formplugin"),
				ResManager.loadKDString("本月固体废物贮存量", "SolidWasteValidatorUtils_4", "taxc-tdm-formplugin"),
				ResManager.loadKDString("本月固体废物处置量", "SolidWasteValidatorUtils_5", "taxc-tdm-formplugin"),
				ResManager.loadKDString("本月固体废物综合利用量", "SolidWasteValidatorUtils_6", "taxc-tdm-formplugin")};
		for (int i = 0; i < QUANTITIES.length; i++) {
			if (decimal(data.get(QUANTITIES[i])).signum() < 0) {
				errors.append(String.format(ResManager.loadKDString("“%s”不能为负数。", "SolidWasteValidatorUtils_0", "taxc-tdm-formplugin"), names[i])).append('\n');
			}
		}
		// Blank or null quantities count as zero, so stored 30 plus disposed 50 against produced
		// 70 fails, while an all-empty record passes.
		if (decimal(data.get("bygtfwccl")).add(decimal(data.get("bygtfwczl"))).compareTo(decimal(data.get("bydtfwcsl"))) > 0) {
			errors.append(ResManager.loadKDString("本月固体废物的贮存量与处置量之和不能大于产生量。", "SolidWasteValidatorUtils_1", "taxc-tdm-formplugin")).append('\n');
		}
		Object taxdeduction = data.get("taxdeduction");
		if (taxdeduction instanceof Map && "16064004".equals(((Map<?, ?>) taxdeduction).get("number"))
				&& (!Boolean.TRUE.equals(data.get("testreport")) || decimal(data.get("bygtfwzhlyl")).signum() <= 0)) {
			errors.append(ResManager.loadKDString("减免性质代码为16064004时，需有检测报告且综合利用量大于0。", "SolidWasteValidatorUtils_2", "taxc-tdm-formplugin")).append('\n');
		}
	}

	/**
	 * Text that is not a number makes the BigDecimal constructor throw NumberFormatException.
	 */
	private static BigDecimal decimal(Object value) {
		return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
	}
}
