package kd.taxc.tdm.formplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.IImportPlugin;

/*
 *
 * 备案数据导入插件
 *
 * */
@Deprecated
public class RecordingImportPlugin extends AbstractOperationServicePlugIn implements IImportPlugin {

}
