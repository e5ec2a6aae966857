// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.dataentity.resource;

/** Multilingual text: the stand-in has one language, so the given text is the text. */
public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
