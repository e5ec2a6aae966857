/*
 * Wraps the list's data provider so that, on each loaded page, rows whose tax source has sysbb "A"
 * get their header sqljqsl and bqqsl copied into the entry columns sqljqslb and bqqslb. Rows of
 * other versions are returned as loaded.
 */
package kd.taxc.tdm.formplugin.waterresource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.util.CollectionUtils;

public class WaterResourceListPlugin extends AbstractListPlugin {


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                // Only the first row is checked for a taxsource property; when it has none, or the
                // page is empty, the page is returned unchanged.
                if (CollectionUtils.isNotEmpty(data) && data.get(0).containsProperty("taxsource")) {
                    for (DynamicObject object : data) {
                        // Any exception on a row, such as a null sysbb, is swallowed, which leaves
                        // that row as loaded and continues with the next.
                        try {
                            String sysbb = object.getString("taxsource.sysbb");
                            if (sysbb.equals("A")) {
                                object.set("entryentity.sqljqslb", object.getBigDecimal("sqljqsl"));
                                object.set("entryentity.bqqslb", object.getBigDecimal("bqqsl"));
                            }
                        } catch (Exception ignored) {
                        }

                    }
                }
                return data;
            }
        });
    }
}
