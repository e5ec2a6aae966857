/*
 * Tests idNumberCheck, which returns "success" for a valid number and other text otherwise, per
 * card type. Type 1 needs a correct check digit and a real birth date in both the 15- and 18-digit
 * forms. Types 3, 4 and 7 follow their own formats, and type 2 accepts anything.
 */
package kd.taxc.tdm.formplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BaseCheckUtilsTest {
	@Test
	public void residentCardNeedsCheckDigitAndRealBirthDate() {
		assertEquals("success", BaseCheckUtils.idNumberCheck("1", "11010519491231002X"));
		assertEquals("success", BaseCheckUtils.idNumberCheck("1", "110105491231002"));
		// Same digits as the valid number with the last character changed, so only the check digit
		// fails.
		assertNotEquals("success", BaseCheckUtils.idNumberCheck("1", "110105194912310021"));
		// February 30 is refused in both lengths even where the rest is well formed; 13 characters
		// fits neither length.
		assertNotEquals("success", BaseCheckUtils.idNumberCheck("1", "110105194902300025"));
		assertNotEquals("success", BaseCheckUtils.idNumberCheck("1", "110105490230002"));
		assertNotEquals("success", BaseCheckUtils.idNumberCheck("1", "1101051949123"));
	}

	@Test
	public void otherCardTypesByTheirFormats() {
		// Type 3 takes H or M plus 8 or 10 digits; type 4 is refused with 7 digits and accepted
		// with 8.
		assertEquals("success", BaseCheckUtils.idNumberCheck("3", "M1234567890"));
		assertNotEquals("success", BaseCheckUtils.idNumberCheck("3", "X12345678"));
		assertEquals("success", BaseCheckUtils.idNumberCheck("4", "12345678"));
		assertNotEquals("success", BaseCheckUtils.idNumberCheck("4", "1234567"));
		assertEquals("success", BaseCheckUtils.idNumberCheck("7", "810000199001011230"));
		assertNotEquals("success", BaseCheckUtils.idNumberCheck("7", "11010519491231002X"));
		assertEquals("success", BaseCheckUtils.idNumberCheck("2", "anything"));
	}
}
