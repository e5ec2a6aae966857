// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.servicehelper.inte;

/** Format settings: every user here has the one date format. */
public class InteServiceHelper {
    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }
}
