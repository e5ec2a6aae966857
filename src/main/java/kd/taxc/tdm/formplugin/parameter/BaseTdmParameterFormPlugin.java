/*
 * While a sync switch is on, a parameter form's data source field cannot be cleared: emptying it
 * puts the previous value back. propertyChanged sends each changed field to handlePropertyChanged
 * along with the data-source key and sync key that belong to it. The handler checks the current
 * model values and writes the old value back from the change set.
 */
package kd.taxc.tdm.formplugin.parameter;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 基础参数
 *
 */
public class BaseTdmParameterFormPlugin extends AbstractFormPlugin  {
	
	private static Log logger = LogFactory.getLog(BaseTdmParameterFormPlugin.class);
	private static final String SYNCRPT = "syncrpt";
	private static final String ASSET_SYNC= "asset_sync";
	private static final String ASSET_DATASRC= "asset_datasrc";
	private static final String DATASRC= "datasrc";

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String itemKey = e.getProperty().getName();
		// 数据源字段变更事件
		if (itemKey.contains(DATASRC) && !itemKey.contains(ASSET_DATASRC)) {
			handlePropertyChanged(e, DATASRC, SYNCRPT);
		}
		if (itemKey.contains(ASSET_DATASRC)) {
			handlePropertyChanged(e, ASSET_DATASRC, ASSET_SYNC);
		}
	}
	private void handlePropertyChanged(PropertyChangedArgs e,String dataSrcKey,String syncKey) {
		Boolean syncEnabled=(Boolean)getModel().getValue(syncKey);
		//开启同步时数据源不允许清空，清空后恢复原值
		if (syncEnabled && (getModel().getValue(dataSrcKey) == null || "".equals(getModel().getValue(dataSrcKey)))) {
			ChangeData[] changeSet = e.getChangeSet();
			if (changeSet != null && changeSet.length > 0) {
				// Only the first change entry is read. Writing its old value back returns the
				// field to what it held before the user cleared it.
				Object oldValue = changeSet[0].getOldValue();
				Object newValue = changeSet[0].getNewValue();
				if (newValue == null || "".equals(newValue)) {
					getModel().setValue(dataSrcKey, oldValue);
				}
			}
		}
	}


}
