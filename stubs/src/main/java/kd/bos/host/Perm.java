// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Permissions from the seed data: a bos_user's permorgs (absent = all) and permitems (absent = all). */
public class Perm {
    /** The orgs the user may reach, or null for all orgs. */
    public static List<Long> orgs(long userId) {
        Object orgs = raw(userId, "permorgs");
        if (orgs == null) {
            return null;
        }
        List<Long> out = new ArrayList<>();
        ((Collection<?>) orgs).forEach(o -> out.add(Store.pk(o)));
        return out;
    }

    public static boolean hasItem(long userId, String permItem) {
        Object items = raw(userId, "permitems");
        return items == null || permItem == null || ((Collection<?>) items).contains(permItem);
    }

    /** Whether the user may reach the org and holds the permission item. */
    public static boolean hasItemOnOrg(long userId, Long orgId, String permItem) {
        List<Long> orgs = orgs(userId);
        return (orgs == null || orgs.contains(orgId)) && hasItem(userId, permItem);
    }

    /** The tax orgs (bos_org with fistax) on which the user holds the permission item. */
    public static List<Long> taxOrgs(long userId, String permItem) {
        return orgsWithItem(userId, permItem, new QFilter("fistax", "=", true).toArray());
    }

    /** The bos_org records passing the filters (null: all) on which the user holds the permission item. */
    public static List<Long> orgsWithItem(long userId, String permItem, QFilter[] filters) {
        List<Long> out = new ArrayList<>();
        if (!hasItem(userId, permItem)) {
            return out;
        }
        List<Long> orgs = orgs(userId);
        for (DynamicObject org : Store.find("bos_org", filters)) {
            if (orgs == null || orgs.contains(Store.pk(org))) {
                out.add(Store.pk(org));
            }
        }
        return out;
    }

    private static Object raw(long userId, String key) {
        DynamicObject user = Store.load("bos_user", userId);
        return user == null ? null : user.get(key);
    }
}
