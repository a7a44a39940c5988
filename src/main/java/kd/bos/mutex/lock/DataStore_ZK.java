/*
 * Forwards each store call unchanged to the static ZkStore helpers, which share one ZooKeeper
 * connection; read passes a null Stat, so no node metadata is asked for.
 */
package kd.bos.mutex.lock;

import java.util.List;

/**
 * The data store on ZooKeeper nodes.
 */
class DataStore_ZK extends DataStoreAdapter {

	@Override
	public String read(String path) {
		return ZkStore.read(path, null);
	}

	@Override
	public void write(String path, String data) {
		ZkStore.write(path, data);
	}

	@Override
	public void delete(String path) {
		ZkStore.delete(path);
	}

	@Override
	public void deleteAll(String path) {
		ZkStore.deleteAll(path);
	}

	@Override
	public boolean existed(String path) {
		return ZkStore.existed(path);
	}

	@Override
	public List<String> getChildren(String path) {
		return ZkStore.getChildren(path);
	}
}
