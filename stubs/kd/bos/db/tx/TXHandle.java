// Stand-in for the platform's transaction handle: its own connection, committed on close unless
// marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

	final Connection connection;
	private boolean rollback;

	TXHandle(Connection connection) {
		this.connection = connection;
	}

	public void markRollback() {
		rollback = true;
	}

	@Override
	public void close() {
		TX.end(this);
		try (Connection con = connection) {
			if (rollback) {
				con.rollback();
			} else {
				con.commit();
			}
		} catch (SQLException e) {
			throw new KDException(e, BosErrorCode.sQL, e.getMessage());
		}
	}
}
