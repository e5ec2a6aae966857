// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;

/** A filter on a field path, with and/or joined filters evaluated left to right. */
public class QFilter implements Serializable {
    private static final Pattern EXPR = Pattern.compile(
            "^\\s*([\\w.]+)\\s*(>=|<=|<>|!=|=|>|<|not in|in|like|ftlike|is not null|is null)\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
    private final String property;
    private final String cp;
    private Object value;
    private final List<Object[]> joins = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null");
    }

    /** Plain expressions joined by and/or: "a=? and b in (?)", with ? taken from the values. */
    public static QFilter of(String expr, Object... values) {
        QFilter head = null;
        String join = "and";
        int next = 0;
        for (String part : expr.split("(?i)\\s+(?=(and|or)\\s)")) {
            Matcher j = Pattern.compile("(?i)^(and|or)\\s+(.*)$").matcher(part.trim());
            if (j.matches()) {
                join = j.group(1).toLowerCase();
                part = j.group(2);
            }
            Matcher m = EXPR.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("filter: " + part);
            }
            String literal = m.group(3).replaceAll("^\\(|\\)$", "").replaceAll("^'|'$", "");
            Object v = "?".equals(literal) ? values[next++] : literal;
            QFilter f = new QFilter(m.group(1), m.group(2), v);
            head = head == null ? f : "and".equals(join) ? head.and(f) : head.or(f);
        }
        return head;
    }

    public QFilter and(QFilter f) {
        joins.add(new Object[]{"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        joins.add(new Object[]{"or", f});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Every field path this filter and its joined filters name. */
    public List<String> paths() {
        List<String> out = new ArrayList<>();
        out.add(property);
        for (Object[] j : joins) {
            out.addAll(((QFilter) j[1]).paths());
        }
        return out;
    }

    /**
     * Unlike the platform's QFilter, which its ORM turns into a SQL condition for the database,
     * this stub tests the filters in memory against a record that is already loaded. A null
     * element of the array is skipped, and a null array lets every record pass.
     */
    public static boolean matchesAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> rows) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(obj, rows)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Whether the record passes; rows binds an entry name to one of its rows. */
    public boolean matches(DynamicObject obj, Map<String, DynamicObject> rows) {
        // ftlike on a property that names no field: the value against the record's number and name, as the fast search does.
        boolean result = "ftlike".equals(cp) && !obj.containsProperty(property.split("\\.")[0])
                ? test(resolve(obj, "number", rows)) || test(resolve(obj, "name", rows)) : test(resolve(obj, property, rows));
        for (Object[] j : joins) {
            boolean other = ((QFilter) j[1]).matches(obj, rows);
            result = "and".equals(j[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean test(List<Object> found) {
        if ("not in".equals(cp) || "!=".equals(cp) || "<>".equals(cp)) {
            for (Object v : found) {
                if (!testOne(v)) {
                    return false;
                }
            }
            return true;
        }
        for (Object v : found) {
            if (testOne(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean testOne(Object v) {
        switch (cp) {
            case "=": return compare(v, value) == 0;
            case "!=":
            case "<>": return compare(v, value) != 0;
            case ">": return v != null && compare(v, value) > 0;
            case ">=": return v != null && compare(v, value) >= 0;
            case "<": return v != null && compare(v, value) < 0;
            case "<=": return v != null && compare(v, value) <= 0;
            case "in": return in(v);
            case "not in": return !in(v);
            case "like": return v != null && String.valueOf(v).matches(
                    "\\Q" + String.valueOf(value).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E");
            case "ftlike": return v != null && String.valueOf(v).contains(String.valueOf(value));
            case "is null": return v == null;
            case "is not null": return v != null;
            default: throw new IllegalArgumentException("compare: " + cp);
        }
    }

    private boolean in(Object v) {
        Object vals = value;
        if (vals instanceof Collection) {
            vals = ((Collection<?>) vals).toArray();
        }
        if (vals == null || !vals.getClass().isArray()) {
            return compare(v, vals) == 0;
        }
        for (int i = 0; i < Array.getLength(vals); i++) {
            if (compare(v, Array.get(vals, i)) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Numbers by value, dates by time, references by pk, booleans against "1"/"0". */
    public static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        try {
            if (a instanceof Date || b instanceof Date) {
                return Long.compare(Store.toDate(a).getTime(), Store.toDate(b).getTime());
            }
            if (a instanceof Boolean || b instanceof Boolean) {
                return Boolean.compare(bool(a), bool(b));
            }
            if (a instanceof BigDecimal || b instanceof BigDecimal) {
                return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b)));
            }
        } catch (RuntimeException e) {
            return String.valueOf(a).compareTo(String.valueOf(b)) == 0 ? 0 : 1;
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Orders records by "field [asc|desc], ..." (values compared as compare does). */
    public static Comparator<DynamicObject> order(String orderBy) {
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(w[0]), b.get(w[0]));
            order = order.thenComparing(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? c.reversed() : c);
        }
        return order;
    }

    private static boolean bool(Object o) {
        return "1".equals(String.valueOf(o)) || "true".equalsIgnoreCase(String.valueOf(o));
    }

    private static Object norm(Object o) {
        if (o instanceof DynamicObject) {
            o = ((DynamicObject) o).getPkValue();
        }
        return o instanceof Number ? new BigDecimal(String.valueOf(o)) : o;
    }

    /** The values a path reaches: one per entry row where it passes through an entry. */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> rows) {
        List<Object> cur = new ArrayList<>();
        cur.add(obj);
        String[] parts = path.trim().split("\\.");
        for (int i = 0; i < parts.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (i == 0 && rows != null && rows.containsKey(parts[0])) {
                    next.add(rows.get(parts[0]));
                } else if (o instanceof DynamicObject) {
                    Object v = step((DynamicObject) o, parts[i]);
                    if (v instanceof DynamicObjectCollection) {
                        next.addAll((DynamicObjectCollection) v);
                    } else {
                        next.add(v);
                    }
                } else {
                    next.add(null);
                }
            }
            cur = next;
        }
        for (int i = 0; i < cur.size(); i++) {
            if (cur.get(i) instanceof DynamicObject && ((DynamicObject) cur.get(i)).containsProperty("fbasedataid")) {
                cur.set(i, ((DynamicObject) cur.get(i)).get("fbasedataid"));
            }
        }
        return cur;
    }

    private static Object step(DynamicObject o, String part) {
        if (o.containsProperty("fbasedataid") && !part.startsWith("fbasedataid")) {
            o = o.getDynamicObject("fbasedataid");
            if (o == null) {
                return null;
            }
        }
        return "id".equals(part) ? o.getPkValue() : o.get(part);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " "
                + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value)
                : value instanceof int[] ? java.util.Arrays.toString((int[]) value) : String.valueOf(value)));
        for (Object[] j : joins) {
            sb.append(" ").append(j[0]).append(" (").append(j[1]).append(")");
        }
        return sb.toString();
    }

    public void __setValue(Object value) {
        this.value = value;
    }
}
