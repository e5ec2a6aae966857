// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Button;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/** A form opened from its metadata; each opening step can be called on its own. */
public class FormView implements IFormView {
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final String entity;
    protected final Meta meta;
    protected final Model model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final PageCache pageCache = new PageCache();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private final Set<String> disabled = new HashSet<>();
    private final Set<String> hidden = new HashSet<>();
    private Object returnData;

    public FormView(FormShowParameter parameter, FormView parent, String entity, List<String> pluginClasses) {
        this.parameter = parameter;
        this.parent = parent;
        this.entity = entity;
        this.meta = Meta.get(entity);
        this.model = new Model(meta.entityType);
        this.model.view = this;
        for (String cls : pluginClasses) {
            AbstractFormPlugin p = Host.create(cls);
            p.setView(this);
            plugins.add(p);
        }
    }

    /** initialize, then registerListener on every plugin. */
    public void initialize() {
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
    }

    /** preOpenForm on every plugin: false when one cancels the opening (its message is logged). */
    public boolean preOpenForm() {
        PreOpenFormEventArgs e = new PreOpenFormEventArgs(parameter);
        for (AbstractFormPlugin p : plugins) {
            p.preOpenForm(e);
            if (e.isCancel()) {
                Host.log("open cancelled: " + entity + " " + e.getCancelMessage());
                return false;
            }
        }
        return true;
    }

    /** Loads the record when a pk is given, else creates new data. */
    public void loadData() {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null) {
            model.load(pk);
            plugins.forEach(p -> p.afterLoadData(new EventObject(this)));
        } else {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(this)));
        }
    }

    public void bindData() {
        plugins.forEach(p -> p.beforeBindData(new EventObject(this)));
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        new ArrayList<>(controls.values()).stream().filter(c -> c instanceof FilterContainer).forEach(c -> ((FilterContainer) c).init());
    }

    public Model getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            DynamicProperty p = model.property(k);
            String control = meta.control(k);
            if ("tree".equals(control)) {
                return new TreeView(k, this);
            }
            if ("filter".equals(control)) {
                return new FilterContainer(k, this);
            }
            if (p == null && "label".equals(control)) {
                return new Label(k, this);
            }
            if ("cardentry".equals(control)) {
                return new CardEntry(k, this);
            }
            if ("custom".equals(control)) {
                return new CustomControl(k, this);
            }
            if (p == null) {
                // a toolbar item, or else a button
                return meta.item(k) != null && !"button".equals(control) ? new Control(k, this) : new Button(k, this);
            }
            switch (p.getKind()) {
                case "combo": return new ComboEdit(k, this);
                case "mulcombo": return new MulComboEdit(k, this);
                case "ref": return "bos_org".equals(p.getRefEntity()) ? new OrgEdit(k, this) : new BasedataEdit(k, this);
                case "multiref": return new MulBasedataEdit(k, this);
                case "entry": return new EntryGrid(k, this);
                case "date": return new DateTimeEdit(k, this);
                case "decimal": return new DecimalEdit(k, this);
                case "text":
                case "integer":
                case "long": return new TextEdit(k, this);
                default: return new Control(k, this);
            }
        });
    }

    public void showForm(FormShowParameter p) {
        Host.showForm(p, this);
    }

    public void setEnable(Boolean value, String... keys) {
        Arrays.asList(keys).forEach(value ? disabled::remove : disabled::add);
        Host.log("enable: " + entity + " " + Arrays.toString(keys) + " " + value);
    }

    /**
     * Only logs here: the keys are not added to the disabled set used by click, and no per-row
     * lock is kept, unlike the platform, which locks those fields on that entry row.
     */
    public void setEnable(Boolean value, int row, String... keys) {
        Host.log("enable: " + entity + " row " + row + " " + Arrays.toString(keys) + " " + value);
    }

    public void showFieldTip(FieldTip fieldTip) {
        Host.log("field tip: " + fieldTip.getFieldKey() + (fieldTip.isSuccess() ? " ok " : " ") + fieldTip.getTip());
    }

    public void setVisible(Boolean value, String... keys) {
        Arrays.asList(keys).forEach(value ? hidden::remove : hidden::add);
        Host.log("visible: " + entity + " " + Arrays.toString(keys) + " " + value);
    }

    /**
     * Notifications only write to the log in this stub; the platform shows them to the user.
     */
    public void showTipNotification(String message) {
        Host.log("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        Host.log("success: " + message);
    }

    public void showErrorNotification(String message) {
        Host.log("error: " + message);
    }

    public IFormView getParentView() {
        return parent;
    }

    /** beforeClosed, then the parent's closedCallBack with what this form returned. */
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            Host.log("close cancelled: " + entity);
            return;
        }
        Host.close(this);
        plugins.forEach(p -> p.pageRelease(new EventObject(this)));
        if (parent != null) {
            parent.callBack(parameter.getCloseCallBack(), returnData);
        }
    }

    /** This view's closedCallBack for a child that closed: the callback's plugin, or this view's plugin of its class. */
    public void callBack(CloseCallBack callBack, Object data) {
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        if (callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(e);
            return;
        }
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p.getClass().getName().equals(callBack.getClassName())) {
                p.closedCallBack(e);
            }
        }
    }

    public void returnDataToParent(Object data) {
        returnData = data;
        Host.log("return: " + entity + " " + data);
    }

    public void setReturnData(Object data) {
        returnData = data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // Any service class other than IClientViewProxy gives null in this stub; the platform's
        // view also supplies other services.
        return serviceClass == IClientViewProxy.class ? (T) clientViewProxy : null;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public String getEntityId() {
        return entity;
    }

    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        Host.log("status: " + entity + " " + status);
    }

    /**
     * Does nothing here; on the platform this refreshes the client's display of the whole form.
     */
    public void updateView() {
    }

    /**
     * Does nothing here; on the platform this refreshes the client's display of the control with
     * this key.
     */
    public void updateView(String key) {
    }

    /**
     * The config is ignored here; the platform sends the changed control metadata to the client.
     */
    public void updateControlMetadata(String key, Map<String, Object> config) {
    }

    /**
     * Only logs the URL; the platform opens it in the user's browser.
     */
    public void openUrl(String url) {
        Host.log("url: " + url);
    }

    public void showOperationResult(OperationResult result) {
        showOperationResult(result, "");
    }

    public void showOperationResult(OperationResult result, String operateName) {
        Host.log("result: " + operateName + (result.isSuccess() ? " ok " : " failed ") + result.getMessage());
        if (!result.getMessage().equals(String.join("\n", result.getMessages()))) {
            result.getMessages().forEach(m -> Host.log("result detail: " + m));
        }
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, null, listener, null, null);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, detail, options, type, listener, null, null);
    }

    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(msg, detail, options, type, listener, btnNameMaps, null);
    }

    /** Pending until answered: OK counts as Yes; a No to OK/Cancel is Cancel. */
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customVaule) {
        String id = listener == null ? "" : listener.getCallBackId();
        Host.log("confirm[" + id + "]: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
        Host.pendingConfirm = yes -> {
            MessageBoxResult result = yes ? MessageBoxResult.Yes : options == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, id, result, customVaule);
            if (listener != null && listener.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
            } else {
                new ArrayList<>(plugins).forEach(p -> p.confirmCallBack(e));
            }
        };
    }

    /** A toolbar item or button: beforeItemClick (may cancel), itemClick and click, then its operation when the metadata binds one; a disabled or hidden one fires nothing. */
    public void click(String key) {
        if (disabled.contains(key) || hidden.contains(key)) {
            Host.log("click: " + key + (disabled.contains(key) ? " disabled" : " hidden"));
            return;
        }
        String op = meta.item(key);
        BeforeItemClickEvent before = new BeforeItemClickEvent(getControl(key), key);
        plugins.forEach(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            Host.log("click: " + key + " cancelled");
            return;
        }
        ItemClickEvent e = new ItemClickEvent(getControl(key), key);
        new ArrayList<>(plugins).forEach(p -> p.itemClick(e));
        new ArrayList<>(plugins).forEach(p -> p.click(new EventObject(getControl(key))));
        if (op == null) {
            Host.log("click: " + key + " (no operation)");
        } else {
            operate(op);
        }
    }

    /** An operation on this form's data; a list runs it on its selected rows. */
    public void operate(String key) {
        invokeOperation(key);
    }

    /** beforeDoOperation, the pipeline, afterDoOperation. */
    public OperationResult invokeOperation(String operateKey) {
        String type = meta.opType(operateKey);
        FormOperate operate = "save".equals(type) ? new Save(operateKey, this) : "newentry".equals(type) ? new NewEntry(operateKey, this) : new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            Host.log("operation: " + operateKey + " cancelled");
            return null;
        }
        OperationResult result = Operations.execute(entity, operateKey, operationData());
        Host.log("operation: " + operateKey + (result.isSuccess() ? " ok" : " failed: " + result.getMessage()));
        if (result.isSuccess() && "save".equals(type) && !(this instanceof ListView)) {
            model.setDataChanged(false);
        }
        if ("refresh".equals(type) && parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            loadData();
            bindData();
        }
        String entry = meta.opEntry(operateKey);
        if (result.isSuccess() && "newentry".equals(type) && entry != null) {
            model.createNewEntryRow(entry);
        }
        if (result.isSuccess() && "deleteentry".equals(type) && entry != null) {
            // the rows selected in the entry's grid, else its current row
            int[] rows = ((EntryGrid) getControl(entry)).getSelectRows();
            rows = rows.length > 0 ? rows.clone() : new int[]{model.getEntryCurrentRowIndex(entry)};
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                if (rows[i] < model.getEntryRowCount(entry)) {
                    model.deleteEntryRow(entry, rows[i]);
                }
            }
            ((EntryGrid) getControl(entry)).selectRows(new int[0]);
        }
        new ArrayList<>(plugins).forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        return result;
    }

    protected DynamicObject[] operationData() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    /** Sets the picked record's pk (in an entry the row becomes the current and selected row), then afterF7Select on the field's listeners. */
    public void pick(String field, int row, Long pk) {
        String entry = focus(field, row);
        if (entry != null && row >= 0) {
            ((EntryGrid) getControl(entry)).selectRows(new int[]{row});
        }
        boolean multi = "multiref".equals(model.property(field).getKind());
        model.setValue(field, multi ? new Object[]{pk} : pk, row);
        Host.log("picked: " + field + " " + pk);
        AfterF7SelectEvent e = new AfterF7SelectEvent(getControl(field), new ListSelectedRow(pk), null);
        for (AfterF7SelectListener l : ((BasedataEdit) getControl(field)).getAfterF7SelectListeners()) {
            l.afterF7Select(e);
        }
    }

    /** An event the custom control sends to the form. */
    public void customEvent(String key, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), eventArgs);
        new ArrayList<>(plugins).forEach(p -> p.customEvent(e));
    }

    /** The user edits a field: in an entry its row becomes the current row first. */
    public void set(String field, Object value, int row) {
        focus(field, row);
        model.setValue(field, value, row);
    }

    /** In an entry the row becomes the current row; returns the field's entry, or null. */
    private String focus(String field, int row) {
        String entry = model.entryOf(field);
        if (entry != null && row >= 0) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        return entry;
    }

    /** Opens the selector (in an entry its row becomes the current row): the plugins add their filters, then the candidates are listed. */
    public List<DynamicObject> f7(String field, int row) {
        focus(field, row);
        DynamicProperty p = model.property(field);
        ListShowParameter lp = ShowFormHelper.createShowListForm(p.getRefEntity(), true, 0, "multiref".equals(p.getKind()));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(field), p, lp);
        for (BeforeF7SelectListener l : ((BasedataEdit) getControl(field)).getBeforeF7SelectListeners()) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            Host.log("f7: " + field + " cancelled");
            return new ArrayList<>();
        }
        List<QFilter> filters = new ArrayList<>(e.getCustomQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        filters.addAll(lp.getListFilterParameter().getQFilters());
        filters.addAll(lp.getTreeFilterParameter().getQFilters());
        List<DynamicObject> found = Store.find(p.getRefEntity(), filters.toArray(new QFilter[0]));
        Host.log("f7: " + field + " filters " + filters + " candidates " + Host.names(found));
        return found;
    }

}
