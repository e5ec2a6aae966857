/*
 * Backs the solid-waste tax source bill form. It narrows the tax organization lookup and locks the
 * editable amount fields unless the opening status parameter allows editing. It also keeps the
 * derived amounts in step when the user edits a value. Discharge volume (wrwpfl) feeds payable tax
 * (ynse); the deduction code and utilization volume feed the relief amount (jmse); these two with
 * the prepaid tax give the amount due (bqybtse). On import, each row is matched to pollution base
 * data by its number, filled in from it and validated.
 */
package kd.taxc.tdm.formplugin.pollution;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.tdm.business.taxsource.SolidWasteService;
import kd.taxc.tdm.common.util.SolidWasteValidatorUtils;
import kd.taxc.tdm.common.util.StringUtil;

/**
 * 固体废物税源单据界面插件
 *
 */
public class SolidWasteBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    // 税务组织F7过滤时传入的排除表单标识
    private static final String[] EXCLUDE_FORMS = {"tcret_solid_waste_add"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is attached only when the view has a taxorg control, so a form without it
        // gets no lookup filter.
        BasedataEdit base = this.getView().getControl("taxorg");
        if (Objects.nonNull(base)) {
            base.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object sbbbillstatus = customParams.get("sbbbillstatus");
        // Editing is allowed when sbbbillstatus is missing, blank or equals "A"; any other value,
        // such as "B", disables the listed fields.
        Boolean isEdit = sbbbillstatus == null || StringUtil.isBlank(sbbbillstatus.toString()) || sbbbillstatus.equals("A");
        this.getView().setEnable(isEdit,"ccqk","czqk","zhlyqk","bydtfwcsl","bygtfwccl","bygtfwczl","bygtfwzhlyl","taxdeduction","bqyjse");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // wrwpfl = bydtfwcsl - bygtfwccl - bygtfwczl
        if (Sets.newHashSet("bydtfwcsl", "bygtfwccl", "bygtfwczl").contains(name)) {
            BigDecimal bydtfwcsl = (BigDecimal) getModel().getValue("bydtfwcsl");
            BigDecimal bygtfwccl = (BigDecimal) getModel().getValue("bygtfwccl");
            BigDecimal bygtfwczl = (BigDecimal) getModel().getValue("bygtfwczl");

            getModel().setValue("wrwpfl", bydtfwcsl.subtract(bygtfwccl).subtract(bygtfwczl));
        }

        // Payable tax is discharge volume times unit tax, e.g. 50 × 5 = 250; this branch
        // recomputes it only when wrwpfl or dwse is the changed property.
        if (Sets.newHashSet("wrwpfl", "dwse").contains(name)) {
            BigDecimal wrwpfl = (BigDecimal) getModel().getValue("wrwpfl");
            BigDecimal dwse = (BigDecimal) getModel().getValue("dwse");

            getModel().setValue("ynse", wrwpfl.multiply(dwse));
        }

        // Evaluated on every property change, so with the report flag off taxdeduction is cleared
        // whichever field raised the event.
        boolean testreport = (boolean) getModel().getValue("testreport");
        if (testreport) {
            if ("bygtfwzhlyl".equals(name)) {
                BigDecimal bygtfwzhlyl = (BigDecimal) getModel().getValue("bygtfwzhlyl");
                // 有监测报告且综合利用量大于0时，减免性质代码设为16064004
                getModel().setItemValueByNumber("taxdeduction", bygtfwzhlyl.compareTo(BigDecimal.ZERO) > 0 ? "16064004" : null);
            }
        } else {
            getModel().setValue("taxdeduction", null);
        }

        // With no deduction code the relief is zero; otherwise it is utilization volume times unit
        // tax, e.g. 10 × 5 = 50.
        if (Sets.newHashSet("taxdeduction", "bygtfwzhlyl", "dwse", "testreport").contains(name)) {
            Object value = getModel().getValue("taxdeduction");
            if (value == null) {
                getModel().setValue("jmse", BigDecimal.ZERO);
            } else {
                BigDecimal bygtfwzhlyl = (BigDecimal) getModel().getValue("bygtfwzhlyl");
                BigDecimal dwse = (BigDecimal) getModel().getValue("dwse");

                getModel().setValue("jmse", bygtfwzhlyl.multiply(dwse));
            }
        }

        if (Sets.newHashSet("ynse", "jmse", "bqyjse").contains(name)) {
            BigDecimal ynse = (BigDecimal) getModel().getValue("ynse");
            BigDecimal jmse = (BigDecimal) getModel().getValue("jmse");
            BigDecimal bqyjse = (BigDecimal) getModel().getValue("bqyjse");

            // Amount due is payable minus relief minus prepaid, e.g. 250 − 50 − 100 = 100.
            getModel().setValue("bqybtse", ynse.subtract(jmse).subtract(bqyjse));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        OrgUtils.addFilterByConditionBeforeF7Select(evt, this.getView(), EXCLUDE_FORMS, null, null);
    }

    public void initImportData(InitImportDataEventArgs e) {
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        // All row numbers are gathered first so the base data is loaded in one query rather than
        // once per row.
        List<Object> numberList = sourceDataList.stream().map(s -> s.get("number")).collect(Collectors.toList());
        DynamicObjectCollection pollutionBaseDatas = SolidWasteService.getPollutionBaseData(numberList);
        Map<String, DynamicObject> bizDef = SolidWasteService.getBizDef("GTFWWRMC");

        for (Map<String, Object> sourceData : sourceDataList) {
            StringBuilder errors=new StringBuilder();
            String number = (String) sourceData.get("number");
            // Takes the first base-data record whose number matches; a row with no match is
            // neither filled in nor validated.
            Optional<DynamicObject> result = pollutionBaseDatas.stream()
                    .filter(s -> s.getString("number") != null)
                    .filter(s -> s.getString("number").equals(number))
                    .findFirst();
            if (result.isPresent()) {
                SolidWasteService.setColumnData(sourceData, bizDef, result.get());
                SolidWasteValidatorUtils.saveValid(sourceData, errors);
                if (StringUtil.isNotBlank(errors.toString())) {
                    // Any validation text cancels the import with the message at position 0, 0, 0.
                    e.addCancelMessage(0, 0, 0, errors.toString());
                }
            }
        }

    }
}
