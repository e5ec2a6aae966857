/*
 * Validates an ID number by card type, returning the success marker or a localized message.
 * Resident cards of 18 characters and type 7 cards go through format, birth date and check
 * character tests in that order, stopping at the first failure. Fifteen-digit resident numbers get
 * only the birth date test, types 3 and 4 get pattern checks, and null or other types pass.
 */
package kd.taxc.tdm.formplugin.utils;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;

import kd.bos.dataentity.resource.ResManager;

/**
 * 基础信息校验（证件号码）
 */
public class BaseCheckUtils {

    private static final String SUCCESS = "success";
    /**
     * One weight per leading digit; the weighted sum mod 11 indexes CHECK_CHARS.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CHARS = "10X98765432";
    /**
     * Strict resolving with uuuu rejects dates that don't exist, such as day 30 of February,
     * instead of adjusting them.
     */
    private static final DateTimeFormatter BIRTH_FORMAT =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    /**
     * 按证件类型校验证件号码
     *
     * @param cardType 证件类型：1 居民身份证，3 港澳居民来往内地通行证，4 台湾居民来往大陆通行证，7 港澳台居民居住证
     * @param number 证件号码
     * @return 校验通过返回 "success"，否则返回提示信息
     */
    public static String idNumberCheck(String cardType, String number) {
        if (cardType == null) {
            return SUCCESS;
        }
        // A null number is checked as an empty string, so it fails the pattern of every listed
        // type.
        String no = number == null ? "" : number.trim();
        switch (cardType) {
            case "1":
                if (no.matches("\\d{15}")) {
                    // Characters 7 to 12 hold a two-digit year, month and day, read as a year in
                    // the 1900s, e.g. 800101 becomes 19800101.
                    return checkBirthDate("19" + no.substring(6, 12));
                }
                return checkEighteen(no);
            case "3":
                return no.matches("[HM](\\d{8}|\\d{10})") ? SUCCESS
                        : ResManager.loadKDString("港澳居民来往内地通行证号码格式不正确，应为H或M加8位或10位数字。",
                                "BaseCheckUtils_3", "taxc-tdm-formplugin");
            case "4":
                return no.matches("\\d{8}|\\d{10}") ? SUCCESS
                        : ResManager.loadKDString("台湾居民来往大陆通行证号码格式不正确，应为8位或10位数字。",
                                "BaseCheckUtils_4", "taxc-tdm-formplugin");
            case "7":
                // Only the prefix is checked here; checkEighteen then requires the other
                // characters to be digits with an optional final X.
                if (!no.matches("8[123]0000.{12}")) {
                    return ResManager.loadKDString("港澳台居民居住证号码格式不正确，应为以810000、820000或830000开头的18位号码。",
                            "BaseCheckUtils_5", "taxc-tdm-formplugin");
                }
                return checkEighteen(no);
            default:
                return SUCCESS;
        }
    }

    /**
     * 校验18位号码：格式、出生日期及校验码
     */
    private static String checkEighteen(String no) {
        if (!no.matches("\\d{17}[0-9Xx]")) {
            return ResManager.loadKDString("证件号码格式不正确，请检查。", "BaseCheckUtils_0", "taxc-tdm-formplugin");
        }
        String dateResult = checkBirthDate(no.substring(6, 14));
        if (!SUCCESS.equals(dateResult)) {
            return dateResult;
        }
        int sum = 0;
        for (int i = 0; i < WEIGHTS.length; i++) {
            sum += (no.charAt(i) - '0') * WEIGHTS[i];
        }
        // E.g. a sum of 189 gives 189 mod 11 = 2, which selects X; a lowercase x is accepted
        // through toUpperCase.
        if (CHECK_CHARS.charAt(sum % 11) != Character.toUpperCase(no.charAt(17))) {
            return ResManager.loadKDString("证件号码校验位不正确，请检查。", "BaseCheckUtils_2", "taxc-tdm-formplugin");
        }
        return SUCCESS;
    }

    /**
     * 校验出生日期（yyyyMMdd），须为有效日期且不晚于今天
     */
    private static String checkBirthDate(String birth) {
        try {
            // A birth date of today passes and any later date fails; today comes from the system
            // clock and zone.
            if (!LocalDate.parse(birth, BIRTH_FORMAT).isAfter(LocalDate.now())) {
                return SUCCESS;
            }
        } catch (DateTimeException e) {
            // 日期无效，按出生日期错误提示
        }
        return ResManager.loadKDString("证件号码中的出生日期不正确，请检查。", "BaseCheckUtils_1", "taxc-tdm-formplugin");
    }
}
