/*
 * Checks the dates of the deduction entry rows. A start must pass the month "start" check, an end
 * must pass the "end" check, and the start must come before the end. On house basic-info records
 * the dates must also fit between the acquisition date and the obligation end date. Rows are
 * grouped by deduction number for each entity, and one overlap check then runs on the groups.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo.constant;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tdm.common.util.DateFilterUtils;
import kd.taxc.tdm.formplugin.utils.FcsByHireSourceInfoUtils;

public class SourceInfoDateValidator extends AbstractValidator {
    @Override
    public void validate() {
        DateFilterUtils dateFilterUtils = new DateFilterUtils();
        // Rows grouped by deduction number; filled for one entity and cleared at the end of each
        // pass so groups never mix across entities.
        HashMap<String, List> rowsByNumber = new HashMap<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject currentObj = dataEntity.getDataEntity();
            DynamicObjectCollection entryEntitys = currentObj.getDynamicObjectCollection("entryentity");
            // One-based row count used in messages; it counts every row, including ones skipped by
            // continue.
            int rowIndex = 0;
            for (DynamicObject obj : entryEntitys) {
                rowIndex++;
                String number = obj.getString("taxdeduction.number");
                // A row joins its group before any date check, so rows with a missing or invalid
                // start still go into the overlap check.
                List<DynamicObject>  numberRows = rowsByNumber.get(number) != null ? rowsByNumber.get(number) : new ArrayList<>();
                numberRows.add(obj);
                rowsByNumber.put(number, numberRows);
                Date start = obj.getDate("start");
                // A row without a start is skipped; later rows, later entities and the overlap
                // check still run.
                if (start == null) {
                    continue;
                }
                Date end = obj.getDate("end");
                LocalDate startLocalDate = FcsByHireSourceInfoUtils.date2LocalDate(start);

                // Each failed check adds one error and moves to the next row, so a row reports at
                // most one date problem.
                if (!FcsByHireSourceInfoUtils.isFirstOrLastDay("start",startLocalDate)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("减免起始时间只能选择月初1号。", "SourceInfoDateValidator_0", "taxc-tdm-formplugin"));
                    continue;
                }
                if (end != null) {
                    LocalDate endLocalDate = FcsByHireSourceInfoUtils.date2LocalDate(end);
                    if (!FcsByHireSourceInfoUtils.isFirstOrLastDay("end",endLocalDate)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("减免终止时间只能选择月末最后1天。", "SourceInfoDateValidator_1", "taxc-tdm-formplugin"));
                        continue;
                    }
                }
                // Equal start and end dates are rejected as well as a start after the end.
                if (end != null && (start.after(end) || start.equals(end))) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("配置的“减免起始时间”不得大于等于“减免终止时间”，请修改“减免起始时间”或“减免终止时间”。", "SourceInfoDateValidator_2", "taxc-tdm-formplugin"));
                    continue;
                }

                // 房产基础信息：减免起止时间需落在取得时间与纳税义务终止时间之间
                String entityName = dataEntity.getDataEntity().getDataEntityType().getName();
                // The extra bounds apply only to the house basic-info entity.
                if ("tdm_fcs_basic_info".equals(entityName)) {
                    Date acquiredate = currentObj.getDate("acquiredate");
                    // A start on or before the acquire date is rejected; with acquiredate
                    // 2023-03-15, a start of 2023-03-01 fails and 2023-04-01 passes.
                    if (acquiredate != null && start.compareTo(acquiredate) <= 0) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "减免登记台账”第%s行：减免起始时间（年、月）只能晚于房产取得时间。", "SourceInfoDateValidator_4",
                                "taxc-tdm-formplugin"), rowIndex));
                        continue;
                    }
                    Date changedate = currentObj.getDate("changedate");
                    // Both dates go through getLastDateOfMonth1 before the compare; an open-ended
                    // row is also rejected whenever a change date is set, and with no change date
                    // this check never fails.
                    if ((end != null && changedate != null && DateUtils.getLastDateOfMonth1(end).compareTo(DateUtils
                            .getLastDateOfMonth1(changedate)) > 0) || (changedate != null && end == null)) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "“减免登记台账”第%s行：减免终止时间（年、月）只能小于等于纳税义务终止时间。", "SourceInfoDateValidator_5",
                                "taxc-tdm-formplugin"), rowIndex));
                        continue;
                    }
                }
            }
            // Checked once per entity over all groups, so several overlapping pairs still give a
            // single error.
            if (dateFilterUtils.hasOverlap(rowsByNumber.values())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("配置的减免起止时间内已存在相同减免项目，请修改减免项目或者减免起止时间。", "SourceInfoDateValidator_3", "taxc-tdm-formplugin"));
            }
            rowsByNumber.clear();
        }
    }
}
