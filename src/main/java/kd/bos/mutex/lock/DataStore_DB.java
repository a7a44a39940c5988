/*
 * Keeps each path as a row of t_mutex_lockstore keyed by FPath. FParentPath records the parent, so
 * children are found by one query and deleteAll can walk the tree depth first. Every call goes
 * through DB on the basedata route.
 */
package kd.bos.mutex.lock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The data store on the table t_mutex_lockstore: one row per path, with its parent path.
 */
class DataStore_DB extends DataStoreAdapter {

	@Override
	public String read(String path) {
		return DB.query(DBRoute.basedata, "select FData from t_mutex_lockstore where FPath = ?", new Object[]{path},
				rs -> rs.next() ? rs.getString(1) : null);
	}

	@Override
	public void write(String path, String data) {
		// Updates first and inserts only when no row matched, so an existing path keeps its single
		// row.
		if (DB.execute(DBRoute.basedata, "update t_mutex_lockstore set FData = ? where FPath = ?",
				new Object[]{data, path}) == 0) {
			DB.execute(DBRoute.basedata, "insert into t_mutex_lockstore (FPath, FParentPath, FData) values (?, ?, ?)",
					new Object[]{path, parentOf(path), data});
		}
	}

	@Override
	public void delete(String path) {
		DB.execute(DBRoute.basedata, "delete from t_mutex_lockstore where FPath = ?", new Object[]{path});
	}

	@Override
	public void deleteAll(String path) {
		for (String child : getChildren(path)) {
			// Children are deleted before their parent, each by its full path.
			deleteAll(path + "/" + child);
		}
		delete(path);
	}

	@Override
	public boolean existed(String path) {
		return read(path) != null;
	}

	@Override
	public List<String> getChildren(String path) {
		return DB.query(DBRoute.basedata, "select FPath from t_mutex_lockstore where FParentPath = ?",
				new Object[]{path}, rs -> {
					List<String> children = new ArrayList<>();
					while (rs.next()) {
						// Strips the parent path and its slash: for path "/m/a", the row "/m/a/b"
						// gives "b".
						children.add(rs.getString(1).substring(path.length() + 1));
					}
					return children;
				});
	}

	private static String parentOf(String path) {
		// "/m/a/b" gives "/m/a"; a path with no slash, or only a leading one, gets the empty
		// parent.
		return path.substring(0, Math.max(path.lastIndexOf('/'), 0));
	}
}
