// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportView;

/** Starts the plug-ins the way the platform would, and writes every host event to its log. */
public class Host {
    private static final List<String> LOG = new ArrayList<>();
    private static final Deque<FormView> VIEWS = new ArrayDeque<>();
    /** The confirm waiting for its answer (true = Yes/OK). */
    static Consumer<Boolean> pendingConfirm;

    public static synchronized void log(String line) {
        LOG.add(line);
        System.out.println(line);
    }

    public static List<String> log() {
        return LOG;
    }

    public static void reset() {
        Store.reset();
        Locks.reset();
        DB.reset();
        AppCache.reset();
        LOG.clear();
        VIEWS.clear();
        pendingConfirm = null;
        RequestContext.login(0L, 0L);
    }

    public static void login(long userId, long orgId) {
        RequestContext.login(userId, orgId);
        log("login: " + userId + " org " + orgId);
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(String cls) {
        try {
            return (T) Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + cls, e);
        }
    }

    public static FormView current() {
        return VIEWS.peek();
    }

    /** Opens a form or a list for the parameter, as the child of parent. */
    public static FormView showForm(FormShowParameter p, FormView parent) {
        return showForm(p, parent, true);
    }

    /** With preOpenForm false, the opening begins behind preOpenForm: how tries of licensed forms start. */
    public static FormView showForm(FormShowParameter p, FormView parent, boolean preOpenForm) {
        FormView v;
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            v = new ListView(lp, parent);
            VIEWS.push(v);
            log("form: list " + lp.getBillFormId() + " " + p.getOpenStyle().getShowType() + " params " + p.getCustomParams());
            v.initialize();
            ((ListView) v).filterContainerInit();
            ((ListView) v).createListColumns();
            ((ListView) v).initializeTree();
            // the grid loads its rows as the list opens
            List<DynamicObject> loaded = ((ListView) v).rows();
            if (lp.isLookUp()) {
                log("rows: " + names(loaded));
            }
        } else {
            List<String> plugins = Meta.get(p.getFormId()).list("plugins");
            v = "report".equals(Meta.get(p.getFormId()).type()) ? new ReportView(p, parent, p.getFormId(), plugins)
                    : new FormView(p, parent, p.getFormId(), plugins);
            VIEWS.push(v);
            log("form: " + p.getFormId() + " " + p.getStatus() + " params " + p.getCustomParams());
            v.initialize();
            if (preOpenForm && !v.preOpenForm()) {
                VIEWS.remove(v);
                return v;
            }
            v.loadData();
            v.bindData();
        }
        return v;
    }

    /** Each row's pk and name, for printing. */
    static List<String> names(List<DynamicObject> rows) {
        List<String> names = new ArrayList<>();
        rows.forEach(r -> names.add(r.getPkValue() + " " + r.get("name")));
        return names;
    }

    /** A bill or base data form, new or the record pk; the param "status" sets the status. */
    public static FormView open(String formId, Object pk, Map<String, Object> params) {
        return open(formId, pk, params, true);
    }

    public static FormView open(String formId, Object pk, Map<String, Object> params, boolean preOpenForm) {
        return open(formId, pk, params, preOpenForm, null);
    }

    /** As open, as the child of parent (as the parent's plugins would show it). */
    public static FormView open(String formId, Object pk, Map<String, Object> params, boolean preOpenForm, FormView parent) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        if (pk != null) {
            p.setPkId(Store.pk(pk));
            p.setStatus(OperationStatus.EDIT);
        }
        params.forEach((k, v) -> {
            if ("status".equals(k)) {
                p.setStatus(OperationStatus.valueOf(String.valueOf(v).toUpperCase()));
            } else {
                p.setCustomParam(k, v);
            }
        });
        return showForm(p, parent, preOpenForm);
    }

    public static ListView list(String entity, Map<String, Object> params) {
        return list(entity, params, null);
    }

    /** The entity's list, opened from the parent form when one is given. */
    public static ListView list(String entity, Map<String, Object> params, FormView parent) {
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, false, 0, true);
        params.forEach(p::setCustomParam);
        p.setCaption(Meta.get(entity).json.getString("caption"));
        return (ListView) showForm(p, parent);
    }

    /** Answers the pending confirm; false when none is pending. */
    public static boolean answer(boolean yes) {
        Consumer<Boolean> confirm = pendingConfirm;
        pendingConfirm = null;
        if (confirm == null) {
            log("answer: no confirm pending");
            return false;
        }
        log("answer: " + (yes ? "yes" : "no"));
        confirm.accept(yes);
        return true;
    }

    public static void close(FormView v) {
        VIEWS.remove(v);
        log("closed: " + v.entity);
    }
}
