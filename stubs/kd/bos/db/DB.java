// Stand-in for the platform's DB access: plain JDBC on db.url (default: H2 in memory, MSSQLServer
// mode, with the mutex schema). Inside a TX the statements use its connection.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The route is ignored. Each call opens and closes its own connection unless the thread has an
 * open TX, whose connection is used and left open. Exceptions other than KDException become
 * KDException with the SQL appended. bind turns java.util.Date into Timestamp and binds null as
 * VARCHAR unless a SqlParameter gives its type.
 */
public class DB {

	private static final String URL = System.getProperty("db.url",
			"jdbc:h2:mem:mutex;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:mutex_schema.sql'");

	public static Connection openConnection() throws SQLException {
		return DriverManager.getConnection(URL);
	}

	private interface Work<T> {
		T run(Connection con) throws Exception;
	}

	private static <T> T run(String sql, Work<T> work) {
		Connection txCon = TX.currentConnection();
		try {
			if (txCon != null) {
				return work.run(txCon);
			}
			try (Connection con = openConnection()) {
				return work.run(con);
			}
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage() + "; sql: " + sql);
		}
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; params != null && i < params.length; i++) {
			Object value = params[i];
			int type = java.sql.Types.JAVA_OBJECT;
			if (value instanceof SqlParameter) {
				type = ((SqlParameter) value).getType();
				value = ((SqlParameter) value).getValue();
			}
			if (value instanceof Date && !(value instanceof Timestamp)) {
				value = new Timestamp(((Date) value).getTime());
			}
			if (value == null) {
				ps.setNull(i + 1, type == java.sql.Types.JAVA_OBJECT ? java.sql.Types.VARCHAR : type);
			} else if (type == java.sql.Types.JAVA_OBJECT) {
				ps.setObject(i + 1, value);
			} else {
				ps.setObject(i + 1, value, type);
			}
		}
	}

	public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
		return run(sql, con -> {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					return handler.handle(rs);
				}
			}
		});
	}

	public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
		return query(route, sql.getSql(), sql.getParams(), handler);
	}

	/**
	 * Returns the number of rows changed.
	 */
	public static int execute(DBRoute route, String sql, Object[] params) {
		return run(sql, con -> {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				bind(ps, params);
				return ps.executeUpdate();
			}
		});
	}

	public static int execute(DBRoute route, String sql) {
		return execute(route, sql, null);
	}

	public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
		run(sql, con -> {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				for (Object[] params : paramsList) {
					bind(ps, params);
					ps.addBatch();
				}
				return ps.executeBatch();
			}
		});
	}
}
