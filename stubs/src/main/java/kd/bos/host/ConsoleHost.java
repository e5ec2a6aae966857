// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.operate.MutexHelper;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/** The program's start: reads commands (a file, or standard input), one a line, # for comments. */
public class ConsoleHost {
    public static void main(String[] args) throws IOException {
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Host.reset();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                run(line);
            } catch (KDBizException e) {
                // A business exception of a plugin: the platform shows its message to the user.
                Host.log("error: " + e.getMessage());
            } catch (RuntimeException e) {
                Host.log("exception: " + e);
            }
        }
    }

    private static com.alibaba.fastjson.JSONArray lastImport;

    public static void run(String line) throws IOException {
        String[] w = line.split("\\s+");
        FormView view = Host.current();
        switch (w[0]) {
            case "data":
                Store.seed(read(w[1]));
                Host.log("data: " + w[1]);
                break;
            case "login":
                Host.login(Long.parseLong(w[1]), Long.parseLong(w[2]));
                break;
            case "open":
            case "behind":
            case "child": {
                // behind: the steps after preOpenForm, for tries that begin behind the licence check.
                // child <formId> [pk] [k=v ...]: opens the form as the child of the current form.
                boolean hasPk = w.length > 2 && !w[2].contains("=");
                Host.open(w[1], hasPk ? w[2] : null, params(w, hasPk ? 3 : 2), !"behind".equals(w[0]), "child".equals(w[0]) ? view : null);
                break;
            }
            case "list":
            case "sublist":
                // sublist: the entity's list opened from the current form, as its child.
                Host.list(w[1], params(w, 2), "sublist".equals(w[0]) ? view : null);
                printRows((ListView) Host.current());
                break;
            case "search":
                if (!(view instanceof ListView)) {
                    formSearch(view, w);
                    break;
                }
                ((ListView) view).search(w[1], new ArrayList<>(Collections.singletonList(line.substring(line.indexOf(w[1]) + w[1].length()).trim())));
                if (((ListView) view).getTreeListView() == null) {
                    printRows((ListView) view);
                }
                break;
            case "node":
                if (!(view instanceof ListView)) {
                    // node <tree> <id> on a form: clicks a node of its tree control.
                    ((TreeView) view.getControl(w[1])).treeNodeClick(null, w[2]);
                    break;
                }
                ((ListView) view).clickNode(w[1]);
                break;
            case "set": {
                String[] f = w[1].split("#");
                String text = line.substring(line.indexOf(w[1]) + w[1].length()).trim();
                if (view instanceof ListView) {
                    ((ListView) view).setFilter(f[0], "null".equals(text) ? null : text);
                    printRows((ListView) view);
                } else {
                    view.set(f[0], value(text), f.length > 1 ? Integer.parseInt(f[1]) : -1);
                }
                break;
            }
            case "row":
                if ("add".equals(w[1])) {
                    Host.log("row: " + w[2] + " " + view.getModel().createNewEntryRow(w[2]));
                } else {
                    int rows = view.getModel().getEntryRowCount(w[2]);
                    view.getModel().deleteEntryRow(w[2], Integer.parseInt(w[3]));
                    if (view.getModel().getEntryRowCount(w[2]) < rows) {
                        Host.log("row: " + w[2] + " deleted " + w[3]);
                    }
                }
                break;
            case "click":
                view.click(w[1]);
                break;
            case "f7": {
                String[] f = w[1].split("#");
                view.f7(f[0], f.length > 1 ? Integer.parseInt(f[1]) : -1);
                break;
            }
            case "pick": {
                String[] f = w[1].split("#");
                int row = f.length > 1 ? Integer.parseInt(f[1]) : -1;
                boolean found = view.f7(f[0], row).stream().anyMatch(o -> String.valueOf(o.getPkValue()).equals(w[2]));
                if (found) {
                    view.pick(f[0], row, Long.valueOf(w[2]));
                } else {
                    Host.log("not a candidate: " + w[2]);
                }
                break;
            }
            case "select":
                if (view instanceof ListView) {
                    ((ListView) view).select(new ArrayList<>(Arrays.asList((Object[]) Arrays.copyOfRange(w, 1, w.length))));
                } else {
                    // select <entry> <row> ...: the rows selected in the entry's grid
                    ((EntryGrid) view.getControl(w[1])).selectRows(Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray());
                    Host.log("selected: " + w[1] + " " + String.join(" ", Arrays.copyOfRange(w, 2, w.length)));
                }
                break;
            case "op":
                view.operate(w[1]);
                break;
            case "lock":
                // lock <entity> <pk>: the current user takes the data's edit lock, as its edit page would.
                MutexHelper.require(w[1], Store.pk(w[2]), "modify", false, new StringBuilder());
                break;
            case "link": {
                if (view instanceof ListView) {
                    // link <field> <pk> on a list: clicks the hyperlink cell of the row.
                    ((ListView) view).hyperLinkClick(w[1], Store.pk(w[2]));
                    break;
                }
                // link <field>#<row>: clicks the hyperlink cell of a form's entry grid.
                String[] f = w[1].split("#");
                ((EntryGrid) view.getControl(view.getModel().entryOf(f[0]))).hyperLinkClick(f[0], Integer.parseInt(f[1]));
                break;
            }
            case "close":
                view.close();
                break;
            case "datepick": {
                // datepick <field> <year>: the dates the picker offers, all when none is limited.
                List<Date> dates = ((DateTimeEdit) view.getControl(w[1])).openPicker(Integer.parseInt(w[2])).getIncludeDates();
                Host.log("datepick: " + w[1] + " " + (dates == null ? "any" : dates.size() + " dates"));
                break;
            }
            case "rowclick":
                // rowclick <card entry> <row>
                ((CardEntry) view.getControl(w[1])).rowClick(Integer.parseInt(w[2]));
                break;
            case "custom":
                // custom <control> <event args>: what a custom control's script sends to the form
                view.customEvent(w[1], line.substring(line.indexOf(w[1]) + w[1].length()).trim());
                break;
            case "answer":
                Host.answer("yes".equals(w[1]));
                break;
            case "return":
                // What a dialog with no plugin of this project returns: a JSON object or array; in an
                // object, the value "$data" stands for the dialog's own record (filled with set and row add).
                Object returned = JSON.parse(line.substring(line.indexOf(w[1])));
                if (returned instanceof Map) {
                    returned = new LinkedHashMap<>((Map<String, Object>) returned);
                    ((Map<String, Object>) returned).replaceAll((k, v) -> "$data".equals(v) ? view.getModel().getDataEntity() : v);
                }
                view.returnDataToParent(returned);
                view.close();
                break;
            case "show":
                Host.log("data: " + view.getModel().getDataEntity().getDataEntityType().getName() + " "
                        + flat(view.getModel().getDataEntity()) + " changed=" + view.getModel().getDataChanged());
                break;
            case "db":
                for (Map<String, Object> r : Store.rows(w[1])) {
                    Host.log("db: " + w[1] + " " + flat(Store.fromJson(Meta.get(w[1]).entityType, r)));
                }
                break;
            case "import":
                lastImport = JSON.parseArray(read(w[2]));
                Imports.run(w[1], lastImport, params(w, 3));
                break;
            case "rows":
                // rows: the rows of the last import as its plugins left them.
                for (int i = 0; lastImport != null && i < lastImport.size(); i++) {
                    Host.log("import row " + (i + 1) + ": " + lastImport.get(i));
                }
                break;
            case "task": {
                Map<String, Object> params = w.length > 2 ? JSON.parseObject(read(w[2])) : new LinkedHashMap<>();
                ((AbstractTask) Host.create(w[1])).execute(RequestContext.get(), params);
                Host.log("task: " + w[1] + " done");
                break;
            }
            case "upgrade": {
                UpgradeResult result = ((IUpgradeService) Host.create(w[1])).beforeExecuteSqlWithResult("", "", "taxc", "");
                Host.log("upgrade: " + w[1] + " success=" + result.isSuccess() + " log=" + result.getLog());
                break;
            }
            case "api":
                Api.call(w[1], read(w[2]));
                break;
            case "sql": {
                String sql = line.substring(4).trim();
                if (sql.toLowerCase().startsWith("select")) {
                    DB.query(DBRoute.of("taxc"), sql, rs -> {
                        while (rs.next()) {
                            List<Object> row = new ArrayList<>();
                            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                                row.add(rs.getMetaData().getColumnLabel(i) + "=" + rs.getObject(i));
                            }
                            Host.log("sql: " + row);
                        }
                        return null;
                    });
                } else {
                    DB.execute(DBRoute.of("taxc"), sql);
                    Host.log("sql: done");
                }
                break;
            }
            default:
                Host.log("unknown command: " + w[0]);
        }
    }

    /** search <filter panel> [fast=a,b] [field=v1,v2 ...] on a form: the panel's search with fast and common filter values. */
    private static void formSearch(FormView view, String[] w) {
        Map<String, List<Object>> common = new LinkedHashMap<>();
        String fast = null;
        for (Map.Entry<String, Object> e : params(w, 2).entrySet()) {
            if ("fast".equals(e.getKey())) {
                fast = String.valueOf(e.getValue());
            } else {
                common.put(e.getKey(), new ArrayList<>(Arrays.asList((Object[]) String.valueOf(e.getValue()).split(","))));
            }
        }
        ((FilterContainer) view.getControl(w[1])).search(fast, common);
    }

    private static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    static void printRows(ListView view) {
        boolean noColumns = view.columns().isEmpty();
        for (DynamicObject row : view.rows()) {
            Host.log("row: " + (noColumns ? flat(row) : view.format(row)));
        }
    }

    /** A record with its references as pks, for printing. */
    private static Map<String, Object> flat(DynamicObject obj) {
        Map<String, Object> out = new LinkedHashMap<>();
        obj.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(r.containsProperty("fbasedataid") ? Store.pk(r.get("fbasedataid")) : flat(r)));
                out.put(k, rows);
            } else {
                out.put(k, Store.printable(v));
            }
        });
        return out;
    }

    private static Map<String, Object> params(String[] w, int from) {
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = from; i < w.length; i++) {
            String[] kv = w[i].split("=", 2);
            params.put(kv[0], kv[1]);
        }
        return params;
    }

    /** number, text, yyyy-MM-dd, null, or [1,2] for a multi-reference. */
    static Object value(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if (s.startsWith("[")) {
            String inner = s.substring(1, s.length() - 1).trim();
            return inner.isEmpty() ? new Object[0] : Arrays.stream(inner.split(",")).map(x -> Long.valueOf(x.trim())).toArray();
        }
        if (s.matches("-?\\d+")) {
            return Long.valueOf(s);
        }
        if (s.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(s);
        }
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Store.toDate(s);
        }
        return s;
    }
}
