// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.context;

import kd.bos.lang.Lang;

/** Who is working: the console's login sets it. */
public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long userId;
    private long orgId;

    public static RequestContext get() {
        return current;
    }

    public static void login(long userId, long orgId) {
        RequestContext ctx = new RequestContext();
        ctx.userId = userId;
        ctx.orgId = orgId;
        current = ctx;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public Lang getLang() {
        return Lang.get();
    }

    public long getOrgId() {
        return orgId;
    }

    /** The one data account of this run. */
    public String getAccountId() {
        return "default";
    }
}
