/*
 * Backs the entry form for a land tax source bill. Field changes keep the tax time point options
 * and month fields in step, and when the org's "assertvalueform" parameter is on they run a fixed
 * chain: land area sync, then unit price, then plot ratio, then the value apportioned to each
 * linked house. Each step reads fields the step before it writes. Linked asset cards fill the
 * price and the land dates, and F7 lookups are filtered by org, account org and status. The save
 * flow confirms first, stores removed house ids in the page cache under "updateHouseIdList", and
 * after a successful save pushes each house row's value into the house tax source records.
 */
package kd.taxc.tdm.formplugin.taxSourceInfo;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.taxc.bdtaxr.business.declare.DelcareInfoBusiness;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tdm.business.taxsource.FcsTdsTaxsourceServiceHelper;
import kd.taxc.tdm.common.license.ExtendAbstractBillPlugin;
import kd.taxc.tdm.formplugin.utils.TaxTimePointUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Registers itself as the before/after F7 listener and the click listener for the controls wired
 * in registerListener, so one instance handles all of those events.
 */
public class TdsSourceInfoFormPlugin extends ExtendAbstractBillPlugin implements BeforeF7SelectListener, AfterF7SelectListener {
	/**
	 * Holds the tax payment limit; its value chooses which options the time point combo shows.
	 */
	private static final String TAX_PAY_LIMIT = "taxtimelimit";
	private static final String TAX_TIME_POINT = "taxtimepoint";
	
	private static final String ORG = "org";
	private static final String END_MONTH = "endmonth";
	private static final String AFTER_MONTH = "aftermonth";
	/**
	 * Stored value of the time point option that needs an end month; the time point branch of
	 * propertyChanged compares against it.
	 */
	private static final String YEAR_BEFORE = "yearbefore";
	/**
	 * Stored value of the time point option that needs an "after month"; when it is chosen, that
	 * month defaults to "1".
	 */
	private static final String YEAR_AFTER = "yearafter";
	
	/**
	 * Tax category base data field; its "tdsyslimit" is copied into the payment limit whenever it
	 * changes.
	 */
	private static final String TDSAPANAGE = "tdsapanage";
	
	private static final String HOUSENUMBER = "housenumber";
	
	private static final String TAXAUTHORITY = "taxauthority";
    /**
     * Stored as the strings "true"/"false", not as a boolean.
     */
    private static final String TRANSREGIONAL = "transregional";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit levelTextEdit = this.getControl("level");
		TextEdit bglevelTextEdit = this.getControl("bglevel");
		levelTextEdit.addClickListener(this);
		bglevelTextEdit.addClickListener(this);
		BasedataEdit housenumber = this.getControl(HOUSENUMBER);
		housenumber.addBeforeF7SelectListener(this);
		housenumber.addAfterF7SelectListener(this);
		
		BasedataEdit assetdatas =this.getControl("assetdatas");
		assetdatas.addBeforeF7SelectListener(this);

	}
	
	/**
	 * Handles a field by its own branch first, then runs the apportionment chain for any name in
	 * the trigger lists when the org parameter is on. A branch that returns early skips that
	 * chain.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		DynamicObject tdsapanage = (DynamicObject) this.getModel().getValue(TDSAPANAGE);
		// Trigger lists: a change to any field named here reruns the matching calculation. For
		// example, "bgdate" is in all four lists, while "landarea" only starts the area sync.
		List<String> unitpriceList = Lists.newArrayList("price","usagerightamount","landdevcost","zdtdmj","bglandarea","bgdate");
		List<String> plotratioList = Lists.newArrayList("housearea","zdtdmj","bglandarea","bgdate");
		List<String> valueList = Lists.newArrayList("price","usagerightamount","landdevcost","landunitprice","housearea","zdtdmj","bglandarea","bgdate");
		List<String> landareasyncList = Lists.newArrayList("landarea","bglandarea","bgdate");
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		EntryGrid entryentity = this.getControl("entryentity");
		// Focus row of the "entryentity" grid; only the "start" and "end" branches use it.
		int focusRow = entryentity.getEntryState().getFocusRow();
		if (TAX_PAY_LIMIT.equals(name) || TDSAPANAGE.equals(name)) {
			String value = (String) this.getModel().getValue(TAX_PAY_LIMIT);
			// Choosing a tax category overwrites the payment limit with the category's own limit
			// before the options are rebuilt. A plain limit change keeps the value the user
			// entered.
			if (TDSAPANAGE.equals(name) && tdsapanage != null) {
				value = tdsapanage.getString("tdsyslimit");
				this.getModel().setValue(TAX_PAY_LIMIT, value);
			}
			ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
			ArrayList<ComboItem> comboItems = TaxTimePointUtils.getTaxTimePoints(value);
			comboEdit.setComboItems(comboItems);
			// The selected time point is recomputed from the new options, so an option that is no
			// longer offered is not kept.
			this.getModel().setValue(TAX_TIME_POINT, TaxTimePointUtils.getTaxTimePointValue(comboItems, tdsapanage, value));
		}else if(name.equals(TAX_TIME_POINT)) {
			// The end month only applies to the year-before point and is cleared for every other
			// point; the after month is handled the same way for the year-after point.
			if(!YEAR_BEFORE.equals(this.getModel().getValue(TAX_TIME_POINT))) {
				this.getModel().setValue(END_MONTH, "");
			}else {
				this.getModel().setValue(END_MONTH, TaxTimePointUtils.getEndMonth(tdsapanage));
			}
			if(!YEAR_AFTER.equals(this.getModel().getValue(TAX_TIME_POINT))) {
				this.getModel().setValue(AFTER_MONTH, "");
			}else {
				this.getModel().setValue(AFTER_MONTH, "1");
			}
		} else if("zdtdmj".equals(name)){
			BigDecimal zdtdmj = (BigDecimal) this.getModel().getValue("zdtdmj");
			// A zero or negative occupied area returns before the chain, so unit price, plot ratio
			// and values keep their old results. A null area still goes through.
			if(zdtdmj != null && zdtdmj.compareTo(BigDecimal.ZERO) <= 0) {
				return;
			}
		} else if("start".equals(name)){
			Date jmstart = (Date) this.getModel().getValue("start", focusRow);
			// The start date is snapped to the first day of its month, for example the 15th
			// becomes the 1st of the same month. The setValue fires this branch again, but that
			// pass finds the date already aligned and does nothing.
			if (jmstart != null && !jmstart.equals(DateUtils.getFirstDateOfMonth(jmstart))) {
				getModel().setValue("start", DateUtils.getFirstDateOfMonth(jmstart), focusRow);
				return;
			}
		} else if("end".equals(name)){
			Date jmend = (Date) this.getModel().getValue("end", focusRow);
			// The end date is snapped to the last day of its month in the same way, which keeps
			// each row covering whole months.
			if (jmend != null && !jmend.equals(DateUtils.getLastDateOfMonth2(jmend))) {
				getModel().setValue("end", DateUtils.getLastDateOfMonth2(jmend), focusRow);
				return;
			}
		}else if(ORG.equals(name) || TAXAUTHORITY.equals(name)) {
			setTransregional();
		}else if("accountorg".equals(name)){
			// The asset F7 filters by account org, so assets chosen under the old account org are
			// cleared.
			getModel().setValue("assetdatas", null);
		}else if(HOUSENUMBER.equals(name)){
			int row = this.getModel().getEntryCurrentRowIndex("houseentryentity");
			DynamicObject housenumberObj = (DynamicObject) this.getModel().getValue(HOUSENUMBER, row);
			// 取该房产的剩余建筑面积，赋值到计算容积率时所使用的建筑面积
			if (housenumberObj != null) {
				BigDecimal jyjzmj = housenumberObj.getBigDecimal("jyjzmj");
				this.getModel().setValue("jrjzmj", jyjzmj, row);
			}
		}else if("assetdatas".equals(name)) {
			DynamicObjectCollection assetdatas =  (DynamicObjectCollection) getModel().getValue("assetdatas");
			// Removing every asset leaves the fields it filled unchanged; only a non-empty
			// selection refills them.
			if(assetdatas!=null && assetdatas.size()>0){
				Object obtaintime = this.getModel().getValue("obtaintime");
				BigDecimal price = (BigDecimal) this.getModel().getValue("price");
				Object changetime = this.getModel().getValue("changetime");
				// Asks before overwriting when any of obtain time, a non-zero price or change time
				// already has a value. confirmCallBack applies the assets only on Yes; otherwise
				// the fill happens at once.
				if((obtaintime != null || (price != null && price.compareTo(BigDecimal.ZERO)!=0) || changetime != null)){
					String msg = ResManager.loadKDString("关联“资产编码”将覆盖已填写的“地价（元）、土地取得时间、纳税义务终止时间”，请确认。", "TdsSourceInfoFormPlugin_6", "taxc-tdm-formplugin");
					String leftDesc = ResManager.loadKDString("取消", "FcsSourceInfoFormPlugin_14", "taxc-tdm-formplugin");
					String rightDesc = ResManager.loadKDString("确认", "FcsSourceInfoFormPlugin_15", "taxc-tdm-formplugin");
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("updateassetdata", this);
					// Maps dialog results to button captions; the Yes result is the one
					// confirmCallBack tests for "updateassetdata".
					Map<Integer, String> btnNameMaps = new HashMap<>(8);
					btnNameMaps.put(MessageBoxResult.No.getValue(), leftDesc);
					btnNameMaps.put(MessageBoxResult.Yes.getValue(), rightDesc);
					MessageBoxOptions options = MessageBoxOptions.YesNo;
					this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
				}else{
					updateTdValue();
				}
			}
		}
		// The parameter is read per org on each change, so switching org can turn the calculations
		// on or off immediately. The four calls must stay in this order because each one reads
		// what the one before it wrote.
		if (org != null) {
			Boolean assertvalueform  = (Boolean)SystemParamUtil.getAppParameter("tcret","assertvalueform",org.getLong("id"));
			if(assertvalueform != null && assertvalueform){
				if (landareasyncList.contains(name)) {
					updateLandareavalve();
				}
				if (unitpriceList.contains(name)) {
					updataUnitprice();
				}
				if (plotratioList.contains(name)) {
					updataPlotratio();
				}
				if (valueList.contains(name)) {
					updataValue();
				}
			}
		}
	}
	
	/**
	 * 地号面积同步
	 */
	private void updateLandareavalve() {
		DynamicObjectCollection bgentryentity = this.getModel().getEntryEntity("bgentryentity");
		if (bgentryentity.isEmpty()) {
			BigDecimal landarea = (BigDecimal) this.getModel().getValue("landarea");
			if (landarea != null && landarea.compareTo(BigDecimal.ZERO) > 0) {
				this.getModel().setValue("zdtdmj", landarea);
			}
		} else {
			// Undated rows are dropped and the rest sorted newest first, so index 0 is the latest
			// change. For example, rows with area 100 dated in the first month and area 80 dated
			// in the third month give 80. The sort is stable, so among equal dates the earliest
			// row in entry order wins.
			List<DynamicObject> modifytimeList = bgentryentity.stream().filter(s -> s.getDate("bgdate") != null)
					.sorted(Comparator.comparing((DynamicObject s) -> s.getDate("bgdate")).reversed())
					.collect(Collectors.toList());
			// If no change row has a date, "zdtdmj" is left as it is.
			if (!modifytimeList.isEmpty()) {
				BigDecimal bgLandarea = modifytimeList.get(0).getBigDecimal("bglandarea");
				if (bgLandarea != null && bgLandarea.compareTo(BigDecimal.ZERO) > 0) {
					this.getModel().setValue("zdtdmj", bgLandarea);
				}
			}
		}
	}
    /**
     * 单位地价（元/㎡）更新
     */
	private void updataUnitprice() {
		DynamicObjectCollection bgentryentity = this.getModel().getEntryEntity("bgentryentity");
		BigDecimal price = (BigDecimal) this.getModel().getValue("price");
		BigDecimal usagerightamount = (BigDecimal) this.getModel().getValue("usagerightamount");
		BigDecimal landdevcost = (BigDecimal) this.getModel().getValue("landdevcost");
		BigDecimal zdtdmj = (BigDecimal) this.getModel().getValue("zdtdmj");
		BigDecimal landunitprice =  FcsTdsTaxsourceServiceHelper.updateLandUnitPrice(bgentryentity, price, usagerightamount, landdevcost, zdtdmj);
		this.getModel().setValue("landunitprice", landunitprice);
    }
	/**
	 * 土地容积率更新
	 */
	private void updataPlotratio() {
		DynamicObjectCollection houseentryentity = this.getModel().getEntryEntity("houseentryentity");
		DynamicObjectCollection bgentryentity = this.getModel().getEntryEntity("bgentryentity");
		BigDecimal zdtdmj = (BigDecimal) this.getModel().getValue("zdtdmj");
		BigDecimal landplotratio = FcsTdsTaxsourceServiceHelper.updateLandPlotRatio(houseentryentity,bgentryentity,zdtdmj);
		this.getModel().setValue("landplotratio", landplotratio);
	}
	
	/**
	 * 	分摊应申报的土地价值
	 */
	private void updataValue() {
		BigDecimal landplotratio = (BigDecimal) this.getModel().getValue("landplotratio");
		BigDecimal landunitprice = (BigDecimal) this.getModel().getValue("landunitprice");
		BigDecimal price = (BigDecimal) this.getModel().getValue("price");
		BigDecimal usagerightamount = (BigDecimal) this.getModel().getValue("usagerightamount");
		BigDecimal landdevcost = (BigDecimal) this.getModel().getValue("landdevcost");
		BigDecimal sumPrice = price.add(usagerightamount).add(landdevcost);
		DynamicObjectCollection houseentryentity = this.getModel().getEntryEntity("houseentryentity");
		for (DynamicObject house : houseentryentity) {
			BigDecimal housearea = house.getBigDecimal("housearea");
			// The helper gets the whole house list along with this row's area, so each row's share
			// is computed against all rows together.
			BigDecimal value = FcsTdsTaxsourceServiceHelper.updateValue(houseentryentity, landplotratio, housearea, landunitprice,sumPrice);
			
			this.getModel().setValue("value", value, house.getInt("seq") - 1);
		}
		if(houseentryentity.size()>0){
			// At a plot ratio of 0.5 or more, the last row becomes the total minus the other rows'
			// values, so the rows add up exactly to the total. For example, a total of 1000 across
			// three rows of 333.33 leaves the last row at 333.34.
			if (landplotratio.compareTo(BigDecimal.valueOf(0.5)) >= 0) {
				// The row whose seq equals the row count, that is the last one, is excluded from
				// the sum. Values are read from the rows the loop above just wrote.
				BigDecimal sumValue =houseentryentity.stream().filter(a -> a.getInt("seq") != (houseentryentity.size()))
						.map(a->a.getBigDecimal("value")).collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
				BigDecimal value = BigDecimalUtil.subtractObject(sumPrice,sumValue);
				this.getModel().setValue("value", value, houseentryentity.size() - 1);
			}
		}

	}
	
	
	/**
	 * Fills the tax authority from the default org first. When the form is opened with source
	 * "assetdata", it then pre-fills the bill from the asset data passed in the custom params.
	 */
	public void afterCreateNewData(EventObject e) {
		setTaxOfficeVal();
		
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String source = (String) params.get("source");
		// Unchecked casts: the caller must put a list of ids, numbers and names under these keys
		// and a string account org id.
		List<Long> assetids = (List<Long>) params.get("assetids");
		List<String> assetnumbers = (List<String>) params.get("assetnumbers");
		List<String> assetnames = (List<String>) params.get("assetnames");
		String accountorgId = (String)params.get("accountorg");
		
		//自动关联资产表
         if("assetdata".equals(source)) {
        	 if(assetids != null) {
        		 this.getModel().setValue("assetdatas", assetids.toArray());
        	 }
        	 //资产编码
        	 if(assetnumbers!=null && assetnumbers.size()==1){
				 this.getModel().setValue("number", assetnumbers.get(0));
			 }
        	 //资产名称
        	 if(assetnames!=null && assetnames.size()==1){
				 this.getModel().setValue("name", assetnames.get(0));
			 }
         	//核算组织
			if(accountorgId != null){
				// The account org arrives as a string and is parsed with Long.parseLong, so a
				// non-numeric value throws NumberFormatException. The org is replaced by that
				// account org's default tax org.
				Long taxOrgId = FcsTdsTaxsourceServiceHelper.queryDefaultTaxOrgId(Long.parseLong(accountorgId));
				this.getModel().setValue(ORG, taxOrgId);
			}
        	 DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);


			// With no org, id 0 is used for the dimension check.
			Long orgId = EmptyCheckUtils.isNotEmpty(org) ? org.getLong("id") : 0L;
			if(FcsTdsTaxsourceServiceHelper.isDimensionByAccountOrg(orgId,BaseTaxCategory.CZTDSYS)){
				// Account org is set only when the tax org tracks this category by account org; 0
				// is written when no account org was passed.
				this.getModel().setValue("accountorg", accountorgId != null ? Long.parseLong(accountorgId) : 0L);
			}
        	 // The three list params are removed while "source" and "accountorg" stay. The asset
        	 // fields are then filled directly, without a confirm, since the bill is new.
        	 params.remove("assetids");
        	 params.remove("assetnumbers");
        	 params.remove("assetnames");
        	 updateTdValue();
         }
	}
	
	/**
	 * 资产数据自动带出地价及土地取得时间
	 */
	private void updateTdValue() {
		DynamicObjectCollection assetdatas = (DynamicObjectCollection)this.getModel().getValue("assetdatas");
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		if(assetdatas!=null && assetdatas.size()>0 && org != null){
			// Obtain time is the earliest asset start date; assets without a start date are
			// ignored, and if none has one the field is not touched.
			Optional<DynamicObject> startdateOpt = assetdatas.stream().filter(a->a.getDynamicObject("fbasedataid").getDate("startdate")!=null).min(Comparator.comparing(p->p.getDynamicObject("fbasedataid").getDate("startdate")));
			if(startdateOpt.isPresent()){
				this.getModel().setValue("obtaintime",startdateOpt.get().getDynamicObject("fbasedataid").getDate("startdate"));
			}
			// Price is the sum of "initval" and falls back to the sum of "assetsvalue" when that
			// total is zero. For example, initval 0 and 0 with assetsvalue 500 and 300 gives 800.
			BigDecimal assetsvalue = assetdatas.stream().map(a->a.getDynamicObject("fbasedataid").getBigDecimal("initval")).collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO,BigDecimal::add);
			if(assetsvalue==null || assetsvalue.compareTo(BigDecimal.ZERO)==0){
				assetsvalue = assetdatas.stream().map(a->a.getDynamicObject("fbasedataid").getBigDecimal("assetsvalue")).collect(Collectors.toList()).stream().reduce(BigDecimal.ZERO,BigDecimal::add);
			}
			this.getModel().setValue("price",assetsvalue);

			// Change time is the end of the month of the latest cleaning date. Assets not yet
			// cleaned are skipped, and the field stays as it is when none are cleaned.
			Optional<DynamicObject> cleaningdateOpt = assetdatas.stream().filter(a->a.getDynamicObject("fbasedataid").getDate("cleaningdate")!=null).max(Comparator.comparing(p->p.getDynamicObject("fbasedataid").getDate("cleaningdate")));
			if(cleaningdateOpt.isPresent() ){
				this.getModel().setValue("changetime",DateUtils.getLastDateOfMonth(cleaningdateOpt.get().getDynamicObject("fbasedataid").getDate("cleaningdate")));
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String value = (String) this.getModel().getValue(TAX_PAY_LIMIT);
		ComboEdit comboEdit = this.getControl(TAX_TIME_POINT);
		
		comboEdit.setComboItems(TaxTimePointUtils.getTaxTimePoints(value));
		setVisableEnable();
		initJrjzmjDefaultValue();
	}
	
	/**
	 * 分摊对象的“计容建筑面积”为空时，默认带出该房产的“剩余建筑面积”
	 */
	private void initJrjzmjDefaultValue() {
		// 取出所有分摊对象
		DynamicObjectCollection houseentryentity = this.getModel().getEntryEntity("houseentryentity");
		if (houseentryentity == null || houseentryentity.isEmpty()) {
			return;
		}
		for (int i = 0; i < houseentryentity.size(); i++) {
			DynamicObject house = houseentryentity.get(i);
			// 取出该房产的“计容建筑面积”值
			BigDecimal jrjzmj = house.getBigDecimal("jrjzmj");
			// 若为空或为0，则取该房产的剩余建筑面积，赋值到计算容积率时所使用的建筑面积
			if (jrjzmj == null || jrjzmj.compareTo(BigDecimal.ZERO) == 0) {
				DynamicObject housenumberObj = house.getDynamicObject(HOUSENUMBER);
				if (housenumberObj != null) {
					BigDecimal fcsJyjzmj = housenumberObj.getBigDecimal("jyjzmj");
					// A house without a remaining area leaves the row blank.
					if (fcsJyjzmj != null) {
						this.getModel().setValue("jrjzmj", fcsJyjzmj, i);
					}
				}
			}
		}
	}
	
	
	/**
	 * Fires only for the house field with a selection, and warns that the values apportioned to
	 * the houses of this land number will be adjusted.
	 */
	public void afterF7Select(AfterF7SelectEvent evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (HOUSENUMBER.equals(key) && evt.getListSelectedRow() != null) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"土地编号%s对应的房产信息应摊入土地价值发生调整。", "TdsSourceInfoFormPlugin_0",
							"taxc-tdm-formplugin", new Object[0]),
					this.getModel().getValue("number")));
			}
	}

	/**
	 * The apportionment panels start hidden and are shown only when the org parameter is on, which
	 * also makes house and occupied area mandatory. Without an org the panels stay hidden and no
	 * mandatory flag changes.
	 */
	private void setVisableEnable(){
		this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap1", "advconap2"});

		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		if (org != null) {
			Boolean assertvalueform  = (Boolean)SystemParamUtil.getAppParameter("tcret","assertvalueform",org.getLong("id"));
			if(assertvalueform != null && assertvalueform){
				this.getView().setVisible(Boolean.TRUE, new String[]{"fieldsetpanelap1", "advconap2"});
				BasedataEdit housenumber = this.getControl(HOUSENUMBER);
				housenumber.setMustInput(true);
				DecimalEdit zdtdmj = this.getControl("zdtdmj");
				zdtdmj.setMustInput(true);
			}else{
				this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap1", "advconap2"});
				DecimalEdit zdtdmj = this.getControl("zdtdmj");
				zdtdmj.setMustInput(false);
			}
		}

	}
	
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		if (HOUSENUMBER.equals(fieldKey)) {
			// 只取本组织下启用且土地税源为0或空的房产
			QFilter qFilter = new QFilter(ORG, "=", org == null ? 0L : org.getLong("id"))
					.and(new QFilter("landtaxsource", "=" , 0L).or(new QFilter("landtaxsource", "=" , null)))
					.and(new QFilter("enable", "=" , "1"));
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		} else if("assetdatas".equals(beforeF7SelectEvent.getProperty().getName())){
			// 资产已清理的数据不能被选择
			ListFilterParameter listFilterParameter =  ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("assetstatus","!=", "clean"));
			filters.add(new QFilter("enable","=", "1"));
            filters.add(new QFilter("sourcetype","=", "tdssource"));
			DynamicObject accountorg = (DynamicObject) this.getModel().getValue("accountorg");
			Long orgId = EmptyCheckUtils.isNotEmpty(org) ? org.getLong("id") : 0L;
			// When the tax org tracks this category by account org, the assets must belong to the
			// chosen account org, and the lookup is cancelled with an error if none is set.
			if(FcsTdsTaxsourceServiceHelper.isDimensionByAccountOrg(orgId,BaseTaxCategory.CZTDSYS)){
				if(EmptyCheckUtils.isNotEmpty(accountorg)){
					filters.add(new QFilter("taxorg","=", accountorg.getLong("id")));
				}else{
					this.getView().showErrorNotification(ResManager.loadKDString("请先填写核算组织。","FcsSourceInfoFormPlugin_16","taxc-tdm-formplugin", new Object[0]));
					beforeF7SelectEvent.setCancel(true);
				}
			}else{
				// Otherwise assets of every account org related to the tax org on the current date
				// are allowed.
				Date now = new Date();
				List<Long> accountOrgs = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation( Collections.singletonList(orgId), now, now);
				filters.add(new QFilter("taxorg","in", accountOrgs));
			}
			listFilterParameter.setQFilters(filters);
		}
	}

    @Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
    	if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_save")) {
    		
    		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
    		if(org!=null){
    			Boolean assertvalueform  = (Boolean)SystemParamUtil.getAppParameter("tcret","assertvalueform",org.getLong("id"));
    			DynamicObjectCollection houseentryentity = this.getModel().getEntryEntity("houseentryentity");
				if(assertvalueform!=null && assertvalueform){
					if(houseentryentity.size()>0){
						evt.setCancel(true);
						ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("saveConfirm", this);
						Map<Integer, String> btnNameMaps = new HashMap<>(2);
						btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "TdsSourceInfoFormPlugin_1", "taxc-tdm-formplugin", new Object[0]));
						btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "TdsSourceInfoFormPlugin_2", "taxc-tdm-formplugin", new Object[0]));
						String msg = String.format(ResManager.loadKDString("所有关联土地编号%s的房产应摊入土地价值等即将发生联动调整，是否要执行此操作？", "TdsSourceInfoFormPlugin_3", "taxc-tdm-formplugin",new Object[0]),getModel().getValue("number"));

						// On Yes, confirmCallBack calls the save operation directly rather than
						// clicking the toolbar item, so this check does not run a second time.
						this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel,
								ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
					}
					// Runs whether or not house rows exist and before the user answers, so the
					// removed-house list is ready for afterDoOperation.
					this.checkChangeData();
				}
    		}
		}
    }
	
	/**
	 * Only edited bills are compared: house ids in the stored bill but missing from the current
	 * rows are cached as JSON for release after save. For example, stored [1,2,3] and current
	 * [2,4] cache [1,3].
	 */
	private void checkChangeData() {
		OperationStatus status = getView().getFormShowParameter().getStatus();
	    if (OperationStatus.EDIT.equals(status)) {
	        DynamicObject oldObject = FcsTdsTaxsourceServiceHelper.findTdsTaxsource(getModel().getDataEntity().getLong("id"));
	        if (oldObject != null) {
	            List<Long> oldHouseIdList = oldObject.getDynamicObjectCollection("houseentryentity").stream().map(o -> o.getLong("housenumber.id")).collect(Collectors.toList());
	            DynamicObjectCollection houseentryentity = getModel().getEntryEntity("houseentryentity");
	            List<Long> newHouseIdList = houseentryentity.stream().map(o -> o.getLong("housenumber.id")).collect(Collectors.toList());
	            List<Long> updateHouseIdList = oldHouseIdList.stream().filter(a -> !newHouseIdList.contains(a))
	                .collect(Collectors.toList());
	            // Nothing is written when no house was removed.
	            if (updateHouseIdList.size() > 0) {
	                getPageCache().put("updateHouseIdList", SerializationUtils.toJsonString(updateHouseIdList));
	            }
	        }
	    }
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		if ("saveConfirm".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
			this.getView().invokeOperation("save");
		}else if("updateassetdata".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes){
			this.updateTdValue();
		}
	}
	
	 @Override
     public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String appId = this.getView().getFormShowParameter().getAppId();
        FormOperate operate = (FormOperate) args.getSource();
        if ("deletehouseentry".equals(operate.getOperateKey())  || "newhouseentry".equals(operate.getOperateKey())) {
            long userId = RequestContext.get().getCurrUserId();
            Boolean hasPermOrgResult = PermissionServiceHelper.hasSpecificPerm(userId, appId, "tdm_fcs_basic_info", "3T93RK3PYUW8");
            if (hasPermOrgResult == null || !hasPermOrgResult){
                this.getView().showErrorNotification(ResManager.loadKDString("无“房产基础信息”的“计算应摊入土地价值”权限，请联系管理员。","TdsSourceInfoFormPlugin_5","taxc-tdm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
	 }
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		OperationResult operationResult = args.getOperationResult();
		String operateKey = args.getOperateKey();
		if (operationResult != null && operationResult.isSuccess() && "save".equals(operateKey)) {
			StringBuilder stringBuilder = new StringBuilder();
			List<DynamicObject> updateCollection = new ArrayList<>();
			DynamicObjectCollection houseentryentity = this.getModel().getEntryEntity("houseentryentity");
			//已禁用的房产信息提示：
			List<String> disabledNumbers = houseentryentity.stream().filter(a -> "0".equals(a.getString("housenumber.enable")))
					.map(a -> a.getString("housenumber.number")).collect(Collectors.toList());
			if(disabledNumbers.size()>0){
				this.getView().showTipNotification(String.format(ResManager.loadKDString("房产编号%s状态为禁用，请核实应摊入土地价值数据的准确性。", "TdsSourceInfoFormPlugin_4", "taxc-tdm-formplugin",new Object[0]),String.join(",",disabledNumbers)));
			}
			
			Long id = getModel().getDataEntity().getLong("id");
			// House tax source records are loaded once, keyed by house id. A row whose house has
			// no record passes null to convert.
			Map<Long, DynamicObject> fcsMaps = FcsTdsTaxsourceServiceHelper.findFcsTaxsource(houseentryentity);
			for (DynamicObject object : houseentryentity) {
				// convert appends the records to update into updateCollection and returns a
				// message for rows it could not handle. The messages are joined line by line and
				// shown after saving.
				String msg = FcsTdsTaxsourceServiceHelper.convert(updateCollection,fcsMaps.get(object.getLong("housenumber.id")), object.getBigDecimal("value"), id);
				if (StringUtil.isNotEmpty(msg)) {
					stringBuilder.append(msg).append("\n");
				}
			}
			// Houses removed before this save are released, then the cache is blanked so a later
			// save does not release them again; the isNotBlank check treats "" as nothing to do.
			if (StringUtils.isNotBlank(getPageCache().get("updateHouseIdList"))) {
				List<Long> updateHouseIdList = SerializationUtils.fromJsonStringToList(getPageCache().get("updateHouseIdList"), Long.class);
				FcsTdsTaxsourceServiceHelper.updateLandtaxsource(updateHouseIdList);
				getPageCache().put("updateHouseIdList", "");
			}
			SaveServiceHelper.save(updateCollection.toArray(new DynamicObject[updateCollection.size()]));
			if (StringUtil.isNotBlank(stringBuilder.toString())) {
				this.getView().showErrorNotification(stringBuilder.toString());
			}
		}
		// Deleting a house row changes plot ratio and values; deleting a change row can change the
		// area, so all four steps run in chain order.
		if("deletehouseentry".equals(operateKey)) {
			updataPlotratio();
			updataValue();
		}
		if ("deletebgentry".equals(operateKey)) {
			updateLandareavalve();
			updataUnitprice();
			updataPlotratio();
			updataValue();
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		String key = ((Control) source).getKey();
		DynamicObject taxauthority = (DynamicObject) this.getModel().getValue(TAXAUTHORITY);
		if (StringUtils.equalsIgnoreCase(key, "level") || StringUtils.equalsIgnoreCase(key, "bglevel")) {
			ListShowParameter listShowParameter = new ListShowParameter();
			listShowParameter.setBillFormId("tcret_landlevel");
			listShowParameter.setFormId("bos_listf7");
			listShowParameter.setMultiSelect(false);
			StyleCss css = new StyleCss();
			css.setWidth("960px");
			css.setHeight("580px");
			listShowParameter.getOpenStyle().setInlineStyleCss(css);
			listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			listShowParameter.setShowTitle(false);
			listShowParameter.setLookUp(true);
			if (taxauthority != null) {
				QFilter qFilter = new QFilter("group", "=", taxauthority.get("id"))
						.and(new QFilter("enable", "=", "1"));
				listShowParameter.getListFilterParameter().setFilter(qFilter);
			}
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			listShowParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(listShowParameter);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if (StringUtils.equalsIgnoreCase(actionId, "level") || StringUtils.equalsIgnoreCase(actionId, "bglevel")) {
			ListSelectedRowCollection listDatas = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
			if (!ObjectUtils.isEmpty(listDatas)) {
				if (listDatas.size() > 0) {
					for (ListSelectedRow row : listDatas) {
						DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcret_landlevel",
								"id,landlevel,taxstandard",
								new QFilter[] { new QFilter("id", "=", row.getPrimaryKeyValue()) });
						this.getModel().setValue(actionId, dynamicObject.getString("landlevel"));
						if (StringUtils.equalsIgnoreCase(actionId, "level")) {
							this.getModel().setValue("taxstandard", dynamicObject.getString("taxstandard"));
						}
						if (StringUtils.equalsIgnoreCase(actionId, "bglevel")) {
							this.getModel().setValue("bgtaxstandard", dynamicObject.getString("taxstandard"));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the first tax office found for the org as the default authority. Since that is the
	 * org's own office, the bill is marked as not cross-regional.
	 */
	private void setTaxOfficeVal() {
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		if (null != org) {
			TaxResult<List<Long>> result = TaxcMainDataServiceHelper
					.queryTaxOfficeIdByOrgId(Collections.singletonList(org.getLong("id")));
			if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
				this.getModel().setValue(TAXAUTHORITY, result.getData().get(0));
				this.getModel().setValue(TRANSREGIONAL, "false");
			}
		}
	}
	
	/**
	 * Recomputes the cross-regional flag by comparing the org's first tax office with the chosen
	 * authority. If the office query fails or returns nothing, the flag keeps its old value.
	 */
	private void setTransregional() {
		DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
		DynamicObject taxauthority = (DynamicObject) this.getModel().getValue(TAXAUTHORITY);
		if (null != org && taxauthority != null) {
			TaxResult<List<Long>> result = TaxcMainDataServiceHelper
					.queryTaxOfficeIdByOrgId(Collections.singletonList(org.getLong("id")));
			if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
				Long bdtaxOfficeId = result.getData().get(0);
				boolean kqysb = DelcareInfoBusiness.isKqysb(bdtaxOfficeId, taxauthority.getLong("id"));
				if (kqysb) {
					this.getModel().setValue(TRANSREGIONAL, "true");
				}else {
					this.getModel().setValue(TRANSREGIONAL, "false");
				}
			}
		}
	}
	
}
