/*
 * Fills a dialog grid with special-group staff who match the parameters passed by the calling
 * form, works out how many months each can still be collected this year, and returns the chosen
 * rows to the parent as JSON. afterCreateNewData reads the custom parameters, asks the service for
 * matching ids and passes them to loadEntryData, which builds the rows. The OK button handler then
 * checks the selected rows and sends back their ids and remaining months. One service instance
 * serves both stages.
 */
package kd.taxc.tdm.formplugin.yhgl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.business.yhgl.TsqtReductService;
import kd.taxc.tdm.common.util.JsonUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 特殊情况信息
 */
public class TsqtxxDialogFormPlugin extends AbstractFormPlugin {

    /**
     * Shared by loading and row building for id lookup, record loading and month counts.
     */
    private TsqtReductService service = new TsqtReductService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the OK button so click receives its events.
        addClickListeners("btok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();

        String orgId = (String) customParams.get("orgId");
        String tsqttype = (String) customParams.get("tsqttype");
        String startdate = (String) customParams.get("startdate");
        String selectIds = (String) customParams.get("selectIds");
        // If any of the four parameters is missing, the grid stays empty and no message is shown.
        if (ObjectUtils.anyNull(orgId, tsqttype, startdate, selectIds)) {
            return;
        }
        // The start date must be yyyy-MM-dd, for example "2023-05-01", which gives a collect year
        // of 2023.
        Date startDate = DateUtils.stringToDate2(startdate, "yyyy-MM-dd");
        int collectYear = DateUtils.getYearOfDate(startDate);

        // 符合特殊情况的人员id列表
        List<Long> ids = service.queryTsqtxxDialogIds(orgId, startDate, selectIds, tsqttype);
        loadEntryData(ids, collectYear);
    }

    private void loadEntryData(List<Long> ids, int collectYear) {
        DynamicObject[] queryData = service.loadSpecialGroupData(ids);
        String mainId = this.getView().getFormShowParameter().getCustomParam("mainId");
        // mainId is optional. When it is blank, null is passed on to the collected-month query.
        Long id = StringUtils.isNotBlank(mainId) ? Long.valueOf(mainId) : null;
        // The grid is cleared before rebuilding, so loading again replaces the rows instead of
        // appending to them. The rebuild is bracketed by beginInit and endInit and is then pushed
        // to the view.
        this.getModel().beginInit();
        this.getModel().deleteEntryData("entryentity");
        for (DynamicObject queryDatum : queryData) {
            int index = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("specialid", queryDatum.get("id"), index);
            this.getModel().setValue("org", queryDatum.get("org"), index);
            this.getModel().setValue("staffname", queryDatum.get("name"), index);
            this.getModel().setValue("type", queryDatum.get("specialgrouptype"), index);
            this.getModel().setValue("ssstartmonth", queryDatum.get("socialsecuritydate"), index);
            this.getModel().setValue("leavedate", queryDatum.get("terminationdate"), index);
            this.getModel().setValue("idnumber", queryDatum.get("cardno"), index);
            this.getModel().setValue("certcode", queryDatum.get("discardnumber"), index);
            String nd = ResManager.loadKDString("年度", "TsqtxxDialogFormPlugin_0", "taxc-tdm-formplugin", new Object[0]);
            // The year label is the year followed by the localized suffix, for example 2023 plus
            // "年度". The same string is the key for the collected-month lookup.
            this.getModel().setValue("gznd", collectYear + nd, index);
            // 本年度已采集月份数
            this.getModel().setValue("bndycjyfs", service.queryMaxBndycjyfs(queryDatum.getLong("id"), collectYear + nd, id), index);
            // This is a preset only. The computed value replaces it at the end of the iteration.
            this.getModel().setValue("bndsykcjyfs", "0", index);

            // The collected count is read back from the model as an int for the comparison below.
            int bndycjyfs = (int) this.getModel().getValue("bndycjyfs", index);
            Date leavedate = queryDatum.getDate("terminationdate");
            Date ssstartmonth = queryDatum.getDate("socialsecuritydate");
            // 本年度扣除减免月份数
            int bndkcjyfs = service.getBndkcjyfs(collectYear, ssstartmonth, leavedate);
            int bndsykcjyfs;
            // If collected months exceed the deductible months, the cell is shaded and the
            // remainder is clamped to 0. For example, deductible 8 and collected 10 gives 0 with a
            // highlight, while deductible 8 and collected 3 gives 5.
            if (bndycjyfs > bndkcjyfs) {
                EntryGrid entryGrid = this.getControl("entryentity");
                CellStyle cellStyle = new CellStyle();
                cellStyle.setRow(index);
                cellStyle.setFieldKey("bndycjyfs");
                cellStyle.setBackColor("#FFDBE0");
                entryGrid.setCellStyle(Collections.singletonList(cellStyle));
                bndsykcjyfs = 0;
            } else {
                // 本年度剩余可采集月份数 = 本年度扣除减免月份数 - 本年度已采集月份数
                bndsykcjyfs = bndkcjyfs - bndycjyfs;
            }
            this.getModel().setValue("bndsykcjyfs", bndsykcjyfs, index);
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        if ("btok".equals(source.getKey())) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // At least one row must be selected, otherwise only a tip is shown.
            if (selectRows.length > 0) {
                List<Map<String, String>> rows = new ArrayList<>(selectRows.length);
                for (int selectRow : selectRows) {
                    Integer bndsykcjyfs = (Integer) this.getModel().getValue("bndsykcjyfs", selectRow);
                    // A single row with zero remaining months aborts the whole return. The message
                    // shows the 1-based row number.
                    if (bndsykcjyfs == 0) {
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("勾选失败。第%s行的本年度剩余可采集月份数为0，本年度内已无可采集额度。", "TsqtxxDialogFormPlugin_2", "taxc-tdm-formplugin", new Object[]{}), selectRow + 1));
                        return;
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("id", this.getModel().getValue("specialid", selectRow).toString());
                    map.put("bndsykcjyfs", this.getModel().getValue("bndsykcjyfs", selectRow).toString());
                    rows.add(map);
                }
                // The payload is a JSON array of string maps, for example
                // [{"id":"123","bndsykcjyfs":"5"}], and the dialog closes right after.
                this.getView().returnDataToParent(JsonUtil.toJson(rows));
                this.getView().close();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据", "TsqtxxDialogFormPlugin_1", "taxc-tdm-formplugin", new Object[]{}));
            }
        }
    }

}
