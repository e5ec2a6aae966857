// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.host.Host;

/** A combo field: its items can be replaced at run time. */
public class ComboEdit extends Control {
    private List<ComboItem> items = new ArrayList<>();

    public ComboEdit(String key, IFormView view) {
        super(key, view);
    }

    public void setComboItems(List<ComboItem> items) {
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
        Host.log("combo: " + getKey() + " " + this.items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
    }

    public List<ComboItem> getComboItems() {
        return items;
    }
}
