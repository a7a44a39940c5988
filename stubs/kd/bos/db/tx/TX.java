// Stand-in for the platform's transactions: each new transaction has its own connection, used by
// DB on this thread until the handle is closed.
package kd.bos.db.tx;

import java.sql.Connection;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TX {

	private static final ThreadLocal<Deque<TXHandle>> open = ThreadLocal.withInitial(ArrayDeque::new);

	public static TXHandle requiresNew() {
		try {
			Connection con = DB.openConnection();
			con.setAutoCommit(false);
			TXHandle handle = new TXHandle(con);
			open.get().push(handle);
			return handle;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}

	public static TXHandle beginNew() {
		return requiresNew();
	}

	/**
	 * The connection of the innermost open transaction of this thread, or null.
	 */
	public static Connection currentConnection() {
		TXHandle handle = open.get().peek();
		return handle == null ? null : handle.connection;
	}

	static void end(TXHandle handle) {
		open.get().remove(handle);
	}
}
