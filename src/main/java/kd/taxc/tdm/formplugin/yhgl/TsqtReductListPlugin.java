/*
 * Formats the list and handles its exportsheet operation. The start-date column is shown as a
 * single range built from each row's start and end dates, and a successful export either opens the
 * returned link or shows the returned message.
 */
package kd.taxc.tdm.formplugin.yhgl;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class TsqtReductListPlugin extends AbstractListPlugin {
    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        // The event source is the column being rendered, so only the startdate column is
        // reformatted and every other column keeps its default text.
        AbstractColumnDesc columnDesc = ((AbstractColumnDesc) e.getSource());
        if ("startdate".equals(columnDesc.getKey())) {
            // The range is built from both dates of the row and formatted with the current user's
            // own date-format setting.
            String date = DateUtils.getStartToEndDate(data.getDate("startdate"), data.getDate("enddate"), InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId()));
            e.setFormatValue(date);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if ("exportsheet".equals(operateKey)) {
            if (operationResult != null && operationResult.isSuccess()) {
                // A successful result with a blank message means a download url should sit in the
                // interaction context's custom show parameters. Nothing opens if that url is
                // blank, and a null or failed result does nothing at all.
                if (StringUtils.isBlank(operationResult.getMessage())) {
                    String url = (String) operationResult.getInteractionContext().getCustShowParameter().get("url");
                    if (StringUtils.isNotBlank(url)) {
                        this.getView().openUrl(url);
                    }
                } else {
                    this.getView().showTipNotification(operationResult.getMessage());
                }
            }

        }
    }
}
