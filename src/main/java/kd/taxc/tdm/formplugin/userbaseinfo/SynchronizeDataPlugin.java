/*
 * A dialog that lets the user pick an org and an update date and hands them back to the parent
 * form. The org starts from the "orgid" custom parameter and the date from the first day of the
 * previous month. OK returns a map with "orgId" and "updatedate" and closes the dialog, but only
 * when both fields are set.
 */
package kd.taxc.tdm.formplugin.userbaseinfo;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class SynchronizeDataPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object orgid = this.getView().getFormShowParameter().getCustomParam("orgid");
        // An absent parameter becomes 0L, and parseLong throws on non-numeric text.
        Long orgId = orgid == null ? 0L : Long.parseLong(orgid.toString());
        if (Objects.nonNull(orgId)) {
            this.getModel().setValue("org", orgId);
        }
        // The month is shifted back by one with addMonth(-1) and then reduced to its first day.
        Date firstDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(new Date(), -1));

        this.getModel().setValue("updatedate", firstDate);

        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        Object updatedate = this.getModel().getValue("updatedate");
        // If either field is empty the click does nothing beyond the base handling, and the dialog
        // stays open.
        if ("btnok".equals(key) && org != null && updatedate != null) {
            Map map = new HashMap<>();
            // The org id is sent as a string. The parent must read the keys "orgId" and
            // "updatedate".
            map.put("orgId", org.getString("id"));
            map.put("updatedate", updatedate);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
        super.click(evt);
    }
}
