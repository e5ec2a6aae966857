/*
 * Supplies the balance list with a data provider that sorts rows by year and period (newest
 * first), then by bill number. The provider also rewrites each page's opening and closing amounts
 * into two columns chosen by balance direction. For each of opening and closing, the debit label
 * moves the local-currency amount into the original-currency column and clears the local one. The
 * credit label keeps the amount in the local column and clears the original one. Any other
 * direction decides by the amount's sign.
 */
package kd.taxc.tdm.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;

public class BalanceListPlugin extends AbstractListPlugin {
	private static final String OPENINGBALANCETYPE = "openingbalancetype";
	private static final String OPENINGORIGINALCURRENCY = "openingoriginalcurrency";
	private static final String OPENINGLOCALCURRENCY = "openinglocalcurrency";
	private static final String CLOSINGBALANCETYPE = "closingbalancetype";
	private static final String CLOSINGORIGINALCURRENCY = "closingoriginalcurrency";
	private static final String CLOSINGLOCALCURRENCY = "closinglocalcurrency";
	/**
	 * 余额表列表
	*/
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// The anonymous provider replaces the list's default provider, so every page the list
		// loads passes through this rewrite.
		ListDataProvider dataProvider = new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				// The order is set before super.getData so that each page is fetched already
				// sorted.
				super.setOrderByExpr("accountyear desc,accountperiod desc,billno asc");
				// The labels are loaded in the current language and compared by exact equality
				// with the stored direction text.
				String debitLabel = ResManager.loadKDString("借", "TriaBalanceFormQueryPlugin_0", "taxc-tdm-formplugin");
				String creditLabel = ResManager.loadKDString("贷", "TriaBalanceFormQueryPlugin_1", "taxc-tdm-formplugin");
				DynamicObjectCollection rows = super.getData(start, limit);
				String openingbalancetype;
				String closingbalancetype;
				BigDecimal closinglocalcurrency;
				BigDecimal openinglocalcurrency;
				for(DynamicObject row:rows){
					openingbalancetype = row.getString(OPENINGBALANCETYPE);
					closingbalancetype = row.getString(CLOSINGBALANCETYPE);
					// Both local amounts are read before any row.set, so moving a value between
					// columns does not lose it.
					closinglocalcurrency = row.getBigDecimal(CLOSINGLOCALCURRENCY);
					openinglocalcurrency = row.getBigDecimal(OPENINGLOCALCURRENCY);
					if(openingbalancetype.equals(debitLabel)) {
						row.set(OPENINGORIGINALCURRENCY, openinglocalcurrency);
						row.set(OPENINGLOCALCURRENCY, null);
					}
					else if(openingbalancetype.equals(creditLabel)) {
						row.set(OPENINGORIGINALCURRENCY, null);
						row.set(OPENINGLOCALCURRENCY, openinglocalcurrency);
					}
					else {
						// Sign fallback, for example: 300 or 0 goes to the original column with
						// local cleared; -250 gives local 250 with original cleared; null clears
						// both.
						if (openinglocalcurrency!=null && openinglocalcurrency.compareTo(BigDecimal.ZERO) >= 0) {
							row.set(OPENINGORIGINALCURRENCY,openinglocalcurrency);
							row.set(OPENINGLOCALCURRENCY,null);
						}
						else if(openinglocalcurrency!=null) {
							row.set(OPENINGORIGINALCURRENCY,null);
							row.set(OPENINGLOCALCURRENCY,openinglocalcurrency.abs());
						}
						else {
							row.set(OPENINGORIGINALCURRENCY,null);
							row.set(OPENINGLOCALCURRENCY,null);
						}
					}
					// Closing amounts follow the same three rules as opening ones, using the
					// closing direction.
					if(closingbalancetype.equals(debitLabel)) {
						row.set(CLOSINGORIGINALCURRENCY, closinglocalcurrency);
						row.set(CLOSINGLOCALCURRENCY, null);
					}
					else {
						if(closingbalancetype.equals(creditLabel)) {
							row.set(CLOSINGORIGINALCURRENCY, null);
							row.set(CLOSINGLOCALCURRENCY, closinglocalcurrency);
						}
						else {
							if(closinglocalcurrency!=null && closinglocalcurrency.compareTo(BigDecimal.ZERO)>=0) {
								row.set(CLOSINGORIGINALCURRENCY, closinglocalcurrency);
								row.set(CLOSINGLOCALCURRENCY, null);
							}
							else {
								if(closinglocalcurrency!=null) {
									row.set(CLOSINGORIGINALCURRENCY, null);
									row.set(CLOSINGLOCALCURRENCY, closinglocalcurrency.abs());
								}
								else {
									row.set(CLOSINGORIGINALCURRENCY, null);
									row.set(CLOSINGLOCALCURRENCY, null);
								}
							}
						}
					}
				}
				return rows;
			}
		};
		ListUserOption userOption = new ListUserOption();
		// Sets a very large maximum number of returned rows on the provider's user option.
		userOption.setMaxReturnData(1000000000);
		dataProvider.setListUserOption(userOption);
		args.setListDataProvider(dataProvider);
	}
	
}
