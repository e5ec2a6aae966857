// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;

/** Starts the plug-ins the way the platform would, and writes every host event to its log. */
public class Host {
    private static final List<String> LOG = new ArrayList<>();
    private static final Deque<FormView> VIEWS = new ArrayDeque<>();

    public static synchronized void log(String line) {
        LOG.add(line);
        System.out.println(line);
    }

    public static List<String> log() {
        return LOG;
    }

    public static void reset() {
        Store.reset();
        DB.reset();
        LOG.clear();
        VIEWS.clear();
        RequestContext.login(0L, 0L, "");
    }

    public static void login(long userId, long orgId) {
        DynamicObject user = Store.load("bos_user", userId);
        RequestContext.login(userId, orgId, user == null ? "" : user.getString("name"));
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
        FormView v;
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            v = new ListView(lp, parent);
            VIEWS.push(v);
            log("form: list " + lp.getBillFormId() + " " + p.getOpenStyle().getShowType() + " params " + p.getCustomParams());
            v.initialize();
            ((ListView) v).filterContainerInit();
        } else {
            v = new FormView(p, parent, p.getFormId(), Meta.get(p.getFormId()).list("plugins"));
            VIEWS.push(v);
            log("form: " + p.getFormId() + " " + p.getStatus() + " params " + p.getCustomParams());
            v.initialize();
            v.loadData();
            v.bindData();
        }
        return v;
    }

    /** A bill or base data form, new or the record pk; the param "status" sets the status. */
    public static FormView open(String formId, Object pk, Map<String, Object> params) {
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
        return showForm(p, null);
    }

    public static ListView list(String entity, Map<String, Object> params) {
        ListShowParameter p = ShowFormHelper.createShowListForm(entity, false, 0, true);
        params.forEach(p::setCustomParam);
        return (ListView) showForm(p, null);
    }

    public static void close(FormView v) {
        VIEWS.remove(v);
        log("closed: " + v.entity);
    }
}
