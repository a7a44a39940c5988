/*
 * Implements data-level mutex locks keyed by object id, entity key and group id. Each lock is a
 * ZooKeeper node under the lock-type base path, with one child node per operation key, and each
 * operation is mirrored by a row in t_mutex_datalock. The require and batchrequire methods check
 * the node and let the same user and client re-enter unless the call is strict; they then add the
 * operation child and insert the row. The release methods remove children, delete the lock node
 * once it has no children, and delete rows. releaseTimeoutLock and refreshLocks bring the node
 * tree and the table back into step.
 */
package kd.bos.mutex.impl;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.lock.ZkStore;

/**
 * The instance fields hold the values of the lock from the latest require call, and afterLocked
 * reads them afterwards. Two require calls that overlap on one instance would overwrite each
 * other's values.
 */
class DataMutexImpl_ZK extends Mutex implements DataMutex {
   public static final String MUTEX_ERROR_CODE = "MUTEX_ERROR_CODE";
   /**
    * The keep time is set in hours by the system property mutex.maxkeeptime_h, and its default of
    * 8 gives 8 × 3600 × 1000 = 28,800,000 ms. releaseTimeoutLock only clears a lock after 1.5
    * times this value, which is 12 hours with the default.
    */
   private static final long LOCK_KEEP_TIME_MS = Long.parseLong(System.getProperty("mutex.maxkeeptime_h", "8")) * 60L * 60L * 1000L;
   protected String dataObjId;
   protected String dataObjNumber;
   protected String groupId;
   protected String entityKey;
   protected String operationKey;
   private static final String CLIENT = "client";
   private static final String USERID = "userid";
   private static final String FENTITYKEY = ":FEntityKey";
   private static final String FOPERATIONKEY = ":FOperationKey";
   private static final String FGROUPID = ":FGroupID";
   private static final String FOBJECTID = ":FObjectID";

   @Override
   protected String getLockType() {
      // releaseByReLogin uses this value as the last segment of the ZooKeeper root it searches for
      // the current account.
      return "data";
   }

   @Override
   public boolean require(String dataObjId, String groupId, String entityKey, String operationKey) {
      // Defaults to non-strict, so a user already holding the lock from the same client gets true
      // again.
      return this.require(dataObjId, groupId, entityKey, operationKey, false);
   }

   @Override
   public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
      // The object number and the last argument are left null for this entry point.
      MutexLockInfo lockInfo = new MutexLockInfo(dataObjId, null, groupId, entityKey, operationKey, isStrict, null);
      return this.require(lockInfo);
   }

   @Override
   public boolean require(MutexLockInfo mutexLockInfo) {
      this.prepared();
      this.dataObjId = mutexLockInfo.getDataObjId();
      this.dataObjNumber = mutexLockInfo.getDataObjNumber();
      this.groupId = mutexLockInfo.getGroupId();
      this.entityKey = mutexLockInfo.getEntityNumber();
      this.operationKey = mutexLockInfo.getOperationKey();
      // The key joins object, entity and group, so object 1001, entity bd_material and group g1
      // give "1001_bd_material_g1" before processSpecialString runs. Every lookup in this class
      // rebuilds the key the same way, so its form must stay the same in all methods.
      this.lockObjKey = this.processSpecialString(this.dataObjId + "_" + this.entityKey + "_" + this.groupId);
      this.lockPath = this.getBasePath() + "/" + this.lockObjKey;
      // The operation key, encoded as UTF-8, becomes the data held in the inherited field.
      this.data = this.operationKey.getBytes(UTF_8);
      RequestContext rc = RequestContext.get();
      String userId = rc.getUserId();
      String client = rc.getClient();
      // A node that exists but has no operation children counts as free, so a lock node emptied by
      // a partial cleanup can be taken again.
      if (this.hasLocked(this.lockPath)) {
         // A strict request refuses any existing lock, including one the caller holds. A
         // non-strict request succeeds only when the userid and client stored in the node data
         // match the current request.
         if (mutexLockInfo.isStrict() || !this.isSameUserLocked(this.lockPath, userId, client)) {
            return false;
         }

         // On re-entry the inherited lock step is skipped and afterLocked is called directly,
         // which adds this operation's child node and database row.
         this.afterLocked(true);
      } else {
         // Resets the inherited writeLock field and delegates to the inherited
         // require(lockObjKey). A false from it is passed straight back.
         this.writeLock = null;
         if (!this.require(this.lockObjKey)) {
            return false;
         }
      }

      return true;
   }

   @Override
   protected void afterLocked(boolean isSuccess) {
      super.afterLocked(isSuccess);
      if (isSuccess) {
         // Each operation gets its own child under the lock node, holding the current time in
         // milliseconds. This is why hasLocked counts children and why release only drops the
         // parent once it is empty.
         String child_path = this.lockPath + "/" + this.operationKey;
         int ret = ZkStore.write(child_path, String.valueOf(System.currentTimeMillis()));
         // The database row is written only when ZkStore.write returns 0. Any other value leaves
         // the child written but adds no row, and no error is raised.
         if (ret == 0) {
            try {
               RequestContext rc = RequestContext.get();
               // A user id that is not numeric throws here. That lands in the catch block, which
               // undoes the node writes the same way a failed insert does.
               long runUserId = Long.parseLong(rc.getUserId());
               String gSessionId = rc.getGlobalSessionId();
               this.writeDb(this.dataObjId, this.groupId, this.entityKey, this.operationKey, runUserId, gSessionId, null);
            } catch (Exception e) {
               log.error(e);
               // The rollback removes only this operation's child and calls the inherited
               // deleteEmpNode. It then deletes the lock node only if no other operation still
               // holds a child, so locks held by other operations survive.
               ZkStore.delete(child_path);
               this.deleteEmpNode();
               List<String> children = ZkStore.getChildren(this.lockPath);
               if (children.isEmpty()) {
                  ZkStore.delete(this.lockPath);
               }

               ErrorCode ec = new ErrorCode(MUTEX_ERROR_CODE, ResManager.loadKDString("写DB失败，导致申请互斥锁失败.", "DataMutexImpl_ZK_0", "bos-mutex", new Object[0]));
               // Throwing instead of returning makes require fail with MUTEX_ERROR_CODE rather
               // than report a lock that has no database row.
               throw new KDException(ec, new Object[0]);
            }
         }
      }

   }

   @Override
   protected int batchAfterLocked(boolean isSuccess, String lockObjKey, String lockPath, String operationKey) {
      // Unlike afterLocked, this writes only the child node and returns ZkStore.write's result.
      // batchrequire queues a row only on 0, and the unsuccessful case returns 1 so that no row is
      // queued.
      super.batchAfterLocked(isSuccess, lockObjKey, lockPath, operationKey);
      if (isSuccess) {
         String child_path = lockPath + "/" + operationKey;
         return ZkStore.write(child_path, String.valueOf(System.currentTimeMillis()));
      } else {
         return 1;
      }
   }

   @Override
   protected void afterRelease() {
      if (log.isInfoEnabled()) {
         log.info(Thread.currentThread().getName() + " data mutex close.");
      }

   }

   protected boolean hasLocked(String path) {
      // True only when the node exists and has at least one operation child.
      return ZkStore.existed(path) && !ZkStore.getChildren(path).isEmpty();
   }

   @Override
   public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
      this.prepared();
      String lockObjKey = this.processSpecialString(dataObjId + "_" + entityKey + "_" + groupId);
      String lockPath = this.getBasePath() + "/" + lockObjKey;
      String lockData = ZkStore.read(lockPath, null);
      if (lockData != null) {
         return JSON.parseObject(lockData, Map.class);
      } else {
         return null;
      }
   }

   @Override
   public List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> lockInfo) {
      return null;
   }

   /**
    * The check passes only when the node's GLOBALSESSION entry equals the given id. A node with no
    * data throws MUTEX_0001 instead of counting as a mismatch.
    */
   protected boolean isSameSessionLocked(String path, String globalSessionId) {
      String lockData = ZkStore.read(path, null);
      if (lockData != null) {
         Map<String, String> lockDataMap = JSON.parseObject(lockData, Map.class);
         return globalSessionId.equals(lockDataMap.get("GLOBALSESSION"));
      } else {
         ErrorCode ec = new ErrorCode("MUTEX_0001", ResManager.loadKDString("锁节点的数据错误，不能为空", "DataMutexImpl_ZK_1", "bos-mutex", new Object[0]));
         throw new KDException(ec, new Object[0]);
      }
   }

   /**
    * Both the stored userid and the stored client must equal the arguments. A node with no data
    * throws MUTEX_0001, and a null userId or client argument throws NullPointerException.
    */
   protected boolean isSameUserLocked(String path, String userId, String client) {
      String lockData = ZkStore.read(path, null);
      if (lockData != null) {
         Map<String, String> lockDataMap = JSON.parseObject(lockData, Map.class);
         return userId.equals(lockDataMap.get("userid")) && client.equals(lockDataMap.get("client"));
      } else {
         ErrorCode ec = new ErrorCode("MUTEX_0001", ResManager.loadKDString("锁节点的数据错误，不能为空", "DataMutexImpl_ZK_1", "bos-mutex", new Object[0]));
         throw new KDException(ec, new Object[0]);
      }
   }

   /**
    * Inserts in its own new transaction. A failed insert is rolled back and rethrown, so that
    * afterLocked gives the lock up. A null lockTime means now.
    */
   private void writeDb(String dataObjId, String groupId, String entityKey, String operationKey, long userId, String gSessionId, Date lockTime) {
      String strInsertSQL = "INSERT INTO t_mutex_datalock (FID,FUserID,FSessionID,FEntityKey,FOperationKey,FGroupID,FObjectID,FCreateTime)  VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";
      SqlParameter[] params = new SqlParameter[8];
      if (lockTime == null) {
         lockTime = new Date();
      }

      RequestContext rc = RequestContext.get();
      // Each row gets a new long id from IDService, drawn for the current account and this table.
      long id = IDService.get().genLongId(rc.getAccountId(), "t_mutex_datalock");
      params[0] = new SqlParameter(":FID", Types.BIGINT, id);
      params[1] = new SqlParameter(":FUserID", Types.BIGINT, userId);
      params[2] = new SqlParameter(":FSessionID", Types.VARCHAR, gSessionId);
      params[3] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityKey);
      params[4] = new SqlParameter(":FOperationKey", Types.VARCHAR, operationKey);
      params[5] = new SqlParameter(":FGroupID", Types.VARCHAR, groupId);
      params[6] = new SqlParameter(":FObjectID", Types.VARCHAR, dataObjId);
      params[7] = new SqlParameter(":FCreateTime", Types.TIMESTAMP, lockTime);

      try (TXHandle handle = TX.beginNew()) {
         try {
            DB.execute(DBRoute.basedata, strInsertSQL, params);
         } catch (Exception e) {
            // Marks the handle for rollback before rethrowing, so closing it in try-with-resources
            // rolls the insert back. The exception then reaches afterLocked's catch block.
            handle.markRollback();
            throw e;
         }
      }

   }

   /**
    * Builds the same eight parameters as writeDb but leaves execution to batchWriteDb. The array
    * order follows that insert's column order.
    */
   private SqlParameter[] generateInsertSqlParameter(String dataObjId, String groupId, String entityKey, String operationKey, long userId, String gSessionId, Date lockTime) {
      SqlParameter[] params = new SqlParameter[8];
      if (lockTime == null) {
         lockTime = new Date();
      }

      RequestContext rc = RequestContext.get();
      long id = IDService.get().genLongId(rc.getAccountId(), "t_mutex_datalock");
      params[0] = new SqlParameter(":FID", Types.BIGINT, id);
      params[1] = new SqlParameter(":FUserID", Types.BIGINT, userId);
      params[2] = new SqlParameter(":FSessionID", Types.VARCHAR, gSessionId);
      params[3] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityKey);
      params[4] = new SqlParameter(":FOperationKey", Types.VARCHAR, operationKey);
      params[5] = new SqlParameter(":FGroupID", Types.VARCHAR, groupId);
      params[6] = new SqlParameter(":FObjectID", Types.VARCHAR, dataObjId);
      params[7] = new SqlParameter(":FCreateTime", Types.TIMESTAMP, lockTime);
      return params;
   }

   /**
    * The order entity, operation, object, group follows the WHERE clause in batchDeleteRecord.
    * That statement matches all four columns, so a row with a different group is left alone.
    */
   private SqlParameter[] generateDeleteSqlParameter(String dataObjId, String groupId, String entityKey, String operationKey) {
      SqlParameter[] params = new SqlParameter[4];
      params[0] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityKey);
      params[1] = new SqlParameter(":FOperationKey", Types.VARCHAR, operationKey);
      params[2] = new SqlParameter(":FObjectID", Types.VARCHAR, dataObjId);
      params[3] = new SqlParameter(":FGroupID", Types.VARCHAR, groupId);
      return params;
   }

   /**
    * An empty list does nothing. A batch failure is logged and rolled back, not rethrown.
    */
   private void batchDeleteRecord(List<Object[]> list) {
      if (list.size() != 0) {
         String deleteSql = "delete from t_mutex_datalock where FEntityKey = ? and FOperationKey = ? and FObjectID = ? and FgroupID = ?";

         try (TXHandle handle = TX.beginNew()) {
            try {
               DB.executeBatch(DBRoute.basedata, deleteSql, list);
            } catch (Exception e) {
               log.error(e);
               handle.markRollback();
            }
         }

      }
   }

   /**
    * An empty list does nothing. A batch failure is logged and rolled back, not rethrown.
    */
   private void batchWriteDb(List<Object[]> list) {
      if (list.size() != 0) {
         String strInsertSQL = "INSERT INTO t_mutex_datalock (FID,FUserID,FSessionID,FEntityKey,FOperationKey,FGroupID,FObjectID,FCreateTime)  VALUES (?, ?, ?, ?, ?, ?, ?, ?) ";

         try (TXHandle handle = TX.requiresNew()) {
            try {
               DB.executeBatch(DBRoute.basedata, strInsertSQL, list);
            } catch (Exception e) {
               log.error(e);
               handle.markRollback();
            }
         }

      }
   }

   @Override
   public boolean release(String dataObjId, String entityKey, String operationKey) {
      // The normal release, which removes the locks without copying their rows to
      // t_mutex_cleardatalock.
      return this.release(dataObjId, entityKey, operationKey, false);
   }

   @Override
   public boolean forcerelease(String dataObjId, String entityKey, String operationKey) {
      // Same as release, but first copies each row being removed into t_mutex_cleardatalock
      // through writeForceLog.
      return this.release(dataObjId, entityKey, operationKey, true);
   }

   /**
    * Rows are matched on entity, operation and object only, so rows of every group for this object
    * are released. The group read from each row rebuilds that row's node path. The method returns
    * true whenever it finishes, whether or not any lock was found.
    */
   private boolean release(String dataObjId, String entityKey, String operationKey, boolean isForce) {
      this.prepared();
      String querySQL = "select FID,FGroupID from t_mutex_datalock where FEntityKey = ? and FOperationKey = ? and FObjectID = ?";
      SqlParameter[] params = new SqlParameter[3];
      params[0] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityKey);
      params[1] = new SqlParameter(":FOperationKey", Types.VARCHAR, operationKey);
      params[2] = new SqlParameter(":FObjectID", Types.VARCHAR, dataObjId);
      String deleteSql = "delete from t_mutex_datalock where fid = ? ";
      boolean result = false;

      try (TXHandle handle = TX.beginNew()) {
         try {
            // found is true when at least one row was processed. If the query or a delete throws,
            // result stays false and the transaction is rolled back, so the ZooKeeper fallback
            // below still runs.
            result = DB.query(DBRoute.basedata, querySQL, params, (rs) -> {
               boolean found = false;

               while (rs.next()) {
                  String groupId = rs.getString("FGroupID");
                  Long recId = rs.getLong("FID");
                  String lockObjKey = this.processSpecialString(dataObjId + "_" + entityKey + "_" + groupId);
                  String path = this.getBasePath() + "/" + lockObjKey;
                  String child_path = path + "/" + operationKey;
                  ZkStore.delete(child_path);
                  List<String> children = ZkStore.getChildren(path);
                  if (children.isEmpty()) {
                     ZkStore.delete(path);
                  } else {
                     // The lock node is kept while other operations still have children, and the
                     // log names the key and how many remain.
                     log.error(String.format("锁[%s]被多个操作锁住，没有清除，还有%s个操作", lockObjKey, children.size()));
                  }

                  if (isForce) {
                     // The copy must run before the delete below, because writeForceLog selects
                     // the row by FID from t_mutex_datalock.
                     this.writeForceLog(recId);
                  }

                  SqlParameter[] delParams = new SqlParameter[1];
                  delParams[0] = new SqlParameter(":FID", Types.BIGINT, recId);
                  // The delete runs inside the query callback and so inside the transaction opened
                  // above. A later failure rolls back all deletes, but node removals already done
                  // stay done.
                  DB.execute(DBRoute.basedata, deleteSql, delParams);
                  found = true;
               }

               return found;
            });
         } catch (Exception e) {
            log.error(String.format("锁清除失败 %s-%s-%s", entityKey, dataObjId, operationKey), e);
            handle.markRollback();
         }
      }

      // No database record: clean up any lock nodes for this object and entity directly in ZooKeeper
      if (!result) {
         // For object 1001 and entity bd_material the prefix is "1001_bd_material_", which matches
         // the lock node of every group. Only this operation's child is deleted from each matching
         // node.
         String lockObjKeyPrefix = this.processSpecialString(dataObjId + "_" + entityKey + "_");
         List<String> childrenKeys = ZkStore.getChildren(this.getBasePath());

         for (String lockObjKey : childrenKeys) {
            if (lockObjKey.startsWith(lockObjKeyPrefix)) {
               String lock_path = this.getBasePath() + "/" + lockObjKey;
               String child_path = lock_path + "/" + operationKey;
               ZkStore.delete(child_path);
               List<String> children = ZkStore.getChildren(lock_path);
               if (children.isEmpty()) {
                  ZkStore.delete(lock_path);
               }
            }
         }
      }

      return true;
   }

   /**
    * Copies the row with the clear time set to now() and FClearedBy set to the current user id. It
    * runs in its own transaction, and a failure is logged, not rethrown, so release still deletes
    * the row.
    */
   private void writeForceLog(Long recId) {
      RequestContext rc = RequestContext.get();
      String strInsertSQL = "INSERT INTO t_mutex_cleardatalock  (FID,FUserID,FSessionID,FEntityKey,FOperationKey,FGroupID,FObjectID,FCreateTime,FClearTime,FClearedBy)  select FID,FUserID,FSessionID,FEntityKey,FOperationKey,FGroupID,FObjectID,FCreateTime,now(), " + rc.getUserId() + " from t_mutex_datalock  where FID = ? ";
      SqlParameter[] params = new SqlParameter[1];
      params[0] = new SqlParameter(":FID", Types.BIGINT, recId);

      try (TXHandle handle = TX.beginNew()) {
         try {
            DB.execute(DBRoute.basedata, strInsertSQL, params);
         } catch (Exception e) {
            log.error(e);
            handle.markRollback();
         }
      }

   }

   @Override
   public void releaseTimeoutLock() {
      // Scans every lock node under the base path and reads the age from the lockedTime entry in
      // its data. Nodes with blank data or no lockedTime are left alone.
      this.prepared();
      List<String> childrenKeys = ZkStore.getChildren(this.getBasePath());
      List<Object[]> sqlParams = new ArrayList<>();

      for (String childrenKey : childrenKeys) {
         String lockPath = this.getBasePath() + "/" + childrenKey;
         String data = ZkStore.read(lockPath, null);
         if (StringUtils.isNotBlank(data)) {
            Map<String, Object> lockInfo = JSON.parseObject(data, Map.class);
            String lockedTimeStr = (String) lockInfo.get("lockedTime");
            if (StringUtils.isNotBlank(lockedTimeStr)) {
               // With the default keep time the limit is 1.5 × 28,800,000 = 43,200,000 ms. A lock
               // taken 13 hours ago, 46,800,000 ms, is removed; one taken 11 hours ago is kept.
               long keepLockTime = System.currentTimeMillis() - Long.parseLong(lockedTimeStr);
               if (keepLockTime > 1.5 * LOCK_KEEP_TIME_MS) {
                  // The whole node tree is deleted before the key is parsed, so a node whose key
                  // cannot be parsed loses its nodes but keeps its rows.
                  ZkStore.deleteAll(lockPath);
                  // Lock keys have the form <objId>_<entityKey>_<groupId>
                  String lockObjKey = String.valueOf(lockInfo.get("lockObjKey"));
                  // The object id runs to the first underscore and the entity key runs to the
                  // last underscore, or to "_default_netctrl" when that marker is present. For
                  // "1001_bd_material_g1" this gives object "1001" and entity "bd_material". A
                  // missing lockObjKey becomes "null", which has no underscore, so it is skipped.
                  int fIndex = lockObjKey.indexOf('_');
                  if (fIndex >= 0) {
                     int lIndex = lockObjKey.indexOf("_default_netctrl");
                     if (lIndex < 0) {
                        lIndex = lockObjKey.lastIndexOf('_');
                     }

                     String objId = lockObjKey.substring(0, fIndex);
                     String entityKey = lockObjKey.substring(fIndex + 1, lIndex);
                     SqlParameter[] parameters = new SqlParameter[2];
                     parameters[0] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityKey);
                     parameters[1] = new SqlParameter(":FObjectID", Types.VARCHAR, objId);
                     // Only entity and object are bound, so the delete clears rows for every
                     // operation and group of that object and entity.
                     sqlParams.add(parameters);
                  }
               }
            }
         }
      }

      // All expired rows go out in one batch in a new transaction. A failure is logged and rolled
      // back, and the nodes are already gone by then.
      if (!sqlParams.isEmpty()) {
         String sql = "DELETE FROM T_MUTEX_DATALOCK WHERE FENTITYKEY = ? AND FOBJECTID = ?";

         try (TXHandle handle = TX.requiresNew()) {
            try {
               DB.executeBatch(DBRoute.basedata, sql, sqlParams);
            } catch (Exception e) {
               log.error(e);
               handle.markRollback();
            }
         }
      }
   }

   @Override
   public void refreshLocks() {
      this.prepared();
      String querySQL = "select FID from t_mutex_datalock where FEntityKey = ? and FOperationKey = ? and FObjectID = ? and FGroupID = ?";
      List<String> childrenKeys = ZkStore.getChildren(this.getBasePath());

      for (String lockObjKey : childrenKeys) {
         int fIndex = lockObjKey.indexOf('_');
         if (fIndex < 0) {
            continue;
         }

         // For "1001_bd_material_default_netctrl" the first underscore is at 4 and the marker at
         // 16. That gives object "1001", entity "bd_material" and group "default_netctrl". Without
         // the marker, "1001_bd_material_g1" splits at the last underscore, giving group "g1".
         int lIndex = lockObjKey.indexOf("_default_netctrl");
         if (lIndex < 0) {
            lIndex = lockObjKey.lastIndexOf('_');
         }

         String t_ObjId = lockObjKey.substring(0, fIndex);
         String t_EntityKey = lockObjKey.substring(fIndex + 1, lIndex);
         String t_GroupId = lockObjKey.substring(lIndex + 1);
         String childPath = this.getBasePath() + "/" + this.processSpecialString(lockObjKey);
         List<String> childrenOpers = ZkStore.getChildren(childPath);

         for (String operkey : childrenOpers) {
            SqlParameter[] params = new SqlParameter[4];
            params[0] = new SqlParameter(":FEntityKey", Types.VARCHAR, t_EntityKey);
            params[1] = new SqlParameter(":FOperationKey", Types.VARCHAR, operkey);
            params[2] = new SqlParameter(":FObjectID", Types.VARCHAR, t_ObjId);
            params[3] = new SqlParameter(":FGroupID", Types.VARCHAR, t_GroupId);
            // found is true when at least one row matches all four fields.
            boolean found = DB.query(DBRoute.basedata, querySQL, params, (rs) -> {
               return rs.next();
            });
            // Lock node without a matching database record: remove it
            if (!found) {
               // One missing row clears every operation child and the lock node itself, not only
               // the operation that was checked. Later operations in the loop then look at a node
               // that is already deleted.
               List<String> children = ZkStore.getChildren(childPath);

               for (String child : children) {
                  ZkStore.delete(childPath + "/" + child);
               }

               ZkStore.delete(childPath);
            }
         }

         // A lock node with no operation children is removed as well.
         if (childrenOpers.isEmpty()) {
            ZkStore.delete(childPath);
         }
      }
   }

   @Override
   public Map<String, Boolean> batchRelease(List<Map<String, Object>> data) {
      log.info("批量删除启动时间-" + new Date());
      this.prepared();
      Map<String, Boolean> result = new HashMap<>();
      List<Object[]> sqlList = new ArrayList<>();

      for (Map<String, Object> info : data) {
         String dataObjId = (String) info.get("dataObjId");
         String groupId = (String) info.get("groupId");
         String entityKey = (String) info.get("entityKey");
         String operationKey = (String) info.get("operationKey");
         if (this.batchRelease(dataObjId, entityKey, groupId, operationKey)) {
            result.put(dataObjId, Boolean.TRUE);
            // Only entries whose node removal did not throw are queued for row deletion.
            sqlList.add(this.generateDeleteSqlParameter(dataObjId, groupId, entityKey, operationKey));
         } else {
            result.put(dataObjId, Boolean.FALSE);
         }
      }

      log.info("批量删除zk完成时间-" + new Date());
      // All row deletes run in one batch after every node is handled. batchDeleteRecord only logs
      // a failure, so a TRUE result can remain with its row still present.
      this.batchDeleteRecord(sqlList);
      log.info("批量删除完成时间-" + new Date());
      return result;
   }

   /**
    * Returns false only when a ZooKeeper call throws. The lock node is kept and an error logged
    * while other operations still have children.
    */
   private boolean batchRelease(String dataObjId, String entityKey, String groupId, String operationKey) {
      this.prepared();
      String lockObjKey = this.processSpecialString(dataObjId + "_" + entityKey + "_" + groupId);
      String path = this.getBasePath() + "/" + lockObjKey;
      String child_path = path + "/" + operationKey;

      try {
         ZkStore.delete(child_path);
         List<String> children = ZkStore.getChildren(path);
         if (children.isEmpty()) {
            ZkStore.delete(path);
         } else {
            log.error(String.format("锁[%s]被多个操作锁住，没有清除，还有%s个操作", lockObjKey, children.size()));
         }
      } catch (Exception e) {
         return false;
      }

      return true;
   }

   @Override
   public Map<String, Boolean> batchrequire(List<Map<String, Object>> data) {
      log.info("批量申请启动时间-" + new Date());
      this.prepared();
      Map<String, Boolean> result = new HashMap<>();
      List<Object[]> list = new ArrayList<>();
      RequestContext rc = RequestContext.get();

      for (Map<String, Object> info : data) {
         String dataObjId = (String) info.get("dataObjId");
         String groupId = (String) info.get("groupId");
         String entityKey = (String) info.get("entityKey");
         String operationKey = (String) info.get("operationKey");
         // A missing or blank isStrict counts as strict, so by default a batch refuses locks the
         // caller already holds. The single require defaults to non-strict.
         boolean isStrict = StringUtils.isBlank(info.get("isStrict")) ? true : (Boolean) info.get("isStrict");
         String lockObjKey = this.processSpecialString(dataObjId + "_" + entityKey + "_" + groupId);
         String lockPath = this.getBasePath() + "/" + lockObjKey;
         operationKey.getBytes(UTF_8);
         String globalSessionid = rc.getGlobalSessionId();
         String userId = rc.getUserId();
         String client = rc.getClient();
         if (this.hasLocked(lockPath)) {
            if (isStrict || !this.isSameUserLocked(lockPath, userId, client)) {
               result.put(dataObjId, Boolean.FALSE);
               continue;
            }

            // On re-entry the result is TRUE even when the child write does not return 0. In that
            // case no row is queued for it.
            if (this.batchAfterLocked(true, lockObjKey, lockPath, operationKey) == 0) {
               list.add(this.generateInsertSqlParameter(dataObjId, groupId, entityKey, operationKey, Long.parseLong(userId), globalSessionid, null));
            }

            result.put(dataObjId, Boolean.TRUE);
         } else {
            // Puts the path into the inherited writeLocks map with a null value before delegating
            // to the inherited batchRequire.
            this.writeLocks.put(lockPath, null);
            if (!this.batchRequire(lockObjKey, operationKey)) {
               result.put(dataObjId, Boolean.FALSE);
            } else {
               result.put(dataObjId, Boolean.TRUE);
               // parseLong on the user id runs once per queued row. A user id that is not numeric
               // throws out of the whole batch before any rows are written.
               list.add(this.generateInsertSqlParameter(dataObjId, groupId, entityKey, operationKey, Long.parseLong(userId), globalSessionid, null));
            }
         }
      }

      log.info("批量申请zk结束时间-" + new Date());
      // batchWriteDb only logs a failure, so entries reported TRUE can have a child node but no
      // row.
      this.batchWriteDb(list);
      log.info("批量申请db结束时间-" + new Date());
      return result;
   }

   @Override
   public boolean releaseByReLogin() {
      RequestContext requestContext = RequestContext.get();
      long userId = requestContext.getCurrUserId();
      String client = requestContext.getClient();
      String nowSessionId = requestContext.getGlobalSessionId();
      // Builds the data-lock root directly from MUTEX_LOCK_PATH, the account id and the lock type
      // instead of calling prepared and getBasePath.
      String mutexRootPath = String.format("%s/%s", Mutex.MUTEX_LOCK_PATH, RequestContext.get().getAccountId());
      String dataLockRootPath = String.format("%s/%s", mutexRootPath, this.getLockType());
      SqlParameter[] params = new SqlParameter[1];
      params[0] = new SqlParameter(":FUSERID", Types.BIGINT, userId);
      String sql = "SELECT  FID,  FUSERID,  FSESSIONID,  FOPERATIONKEY, FENTITYKEY,  FGROUPID,  FOBJECTID,  FCREATETIME FROM t_mutex_datalock WHERE  FUSERID = ?";
      List<Map<String, Object>> lockList = new ArrayList<>();

      try {
         // Any failure while reading is wrapped in a KDException with BosErrorCode.sQL, and the
         // SQL text is added to the message.
         lockList = DB.query(DBRoute.basedata, sql, params, (rs) -> {
            List<Map<String, Object>> list = new ArrayList<>();

            try {
               while (rs.next()) {
                  Map<String, Object> map = new HashMap<>();
                  map.put("id", rs.getString(1));
                  map.put("userid", rs.getString(2));
                  map.put("sessionid", rs.getString(3));
                  map.put("operationkey", rs.getString(4));
                  map.put("entitykey", rs.getString(5));
                  map.put("groupid", rs.getString(6));
                  map.put("objectid", rs.getString(7));
                  list.add(map);
               }

               return list;
            } catch (SQLException e) {
               throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
            }
         });
      } catch (Exception e) {
         String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
         throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
      }

      List<String> deleteRecord = new ArrayList<>();
      if (lockList != null && lockList.size() > 0) {
         for (Map<String, Object> lock : lockList) {
            String entityKey = lock.get("entitykey").toString();
            String groupId = lock.get("groupid").toString();
            String objectId = lock.get("objectid").toString();
            String lockObjKey = this.processSpecialString(objectId + "_" + entityKey + "_" + groupId);
            String path = dataLockRootPath + "/" + lockObjKey;

            try {
               // Remove locks held by the same user and client under an older session
               if (ZkStore.existed(path)) {
                  // A lock is removed only when client, userid and GLOBALSESSION are all present
                  // and the session differs. Locks from the current session or from another client
                  // are kept.
                  String data = ZkStore.read(path, null);
                  Map<String, Object> zkLockInfo = SerializationUtils.fromJsonString(data, Map.class);
                  if (StringUtils.isNotBlank(zkLockInfo.get("client")) && StringUtils.isNotBlank(zkLockInfo.get("userid")) && StringUtils.isNotBlank(zkLockInfo.get("GLOBALSESSION")) && zkLockInfo.get("client").toString().equals(client) && zkLockInfo.get("userid").toString().equals(String.valueOf(userId)) && !zkLockInfo.get("GLOBALSESSION").toString().equals(nowSessionId)) {
                     ZkStore.deleteAll(path);
                     deleteRecord.add(lock.get("id").toString());
                  }
               } else {
                  // A row whose node no longer exists is queued for deletion without any other
                  // check.
                  deleteRecord.add(lock.get("id").toString());
               }
            } catch (Exception e) {
               // A failure on one lock is logged and the loop goes on with the next.
               log.error("登录清除锁失败:" + e.getMessage());
            }
         }

         if (deleteRecord.size() > 0) {
            String deleteSql = "delete from t_mutex_datalock where fid = ? ";
            List<Object[]> deleteList = new ArrayList<>(10);

            for (String id : deleteRecord) {
               SqlParameter[] delParams = new SqlParameter[1];
               delParams[0] = new SqlParameter(":FID", Types.BIGINT, Long.parseLong(id));
               deleteList.add(delParams);
            }

            try {
               // The deletes run in a new transaction, one row per FID. A failure is caught
               // outside and only logged with the user id, so the method still returns true.
               try (TXHandle handle = TX.beginNew()) {
                  DB.executeBatch(DBRoute.basedata, deleteSql, deleteList);
               }
            } catch (Exception e) {
               log.error(String.format("锁清除失败   %s", userId), e);
            }
         }
      }

      return true;
   }
}
