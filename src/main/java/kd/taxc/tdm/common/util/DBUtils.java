/*
 * Thin wrappers over the platform DB API, all bound to the taxc route: query maps each row of a
 * SQL result, execute runs a statement, and getLongId draws a new id for an entity.
 */
package kd.taxc.tdm.common.util;

import java.math.BigDecimal;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 数据库工具
 */
public class DBUtils {

	private static final DBRoute ROUTE = DBRoute.of("taxc");

	/**
	 * Rows are keyed by the upper-case column label; numbers come back as BigDecimal.
	 */
	public static List<Map<String, Object>> query(String sql) {
		return DB.query(ROUTE, sql, rs -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					Object value = rs.getObject(i);
					// Keys are upper-cased so a column reads the same whatever case the database
					// reports it in. Numbers go through toString, so an Integer 5 becomes
					// BigDecimal 5.
					row.put(meta.getColumnLabel(i).toUpperCase(), value instanceof Number ? new BigDecimal(value.toString()) : value);
				}
				rows.add(row);
			}
			return rows;
		});
	}

	public static boolean execute(String sql) {
		return DB.execute(ROUTE, sql);
	}

	public static long getLongId(String entityName) {
		return DB.genLongId(entityName);
	}
}
