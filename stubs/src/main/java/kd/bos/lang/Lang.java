// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.lang;

/** The user's language. */
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
