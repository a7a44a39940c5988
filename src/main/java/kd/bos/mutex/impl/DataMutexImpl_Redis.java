/*
 * Grants and releases locks on single records and keeps each lock in two stores: a JSON entry in a
 * distributed cache, keyed by record id, and a row in t_mutex_datalock. To acquire, the code takes
 * a WriteLock_Redis on a per-record or per-group batch key. Its listener runs afterLocked, which
 * decides each record's result, caches the merged lock info and queues row inserts and dirty-row
 * deletes; requireMutex or batchrequire then write these. To release, doRelease strips one
 * operation from a cached lock and queues row deletions on a single-thread pool. refreshLocks and
 * releaseTimeoutLock reconcile the two stores, and intent locks live only in the cache.
 */
package kd.bos.mutex.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.lock.LockListener;
import kd.bos.mutex.lock.WriteLock_Redis;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;

/**
 * 使用redis提供分布式锁的锁服务类
 */
class DataMutexImpl_Redis extends Mutex implements DataMutex {

    /**
     * Shared store for lock entries. Each entry sits under a cache type from
     * buildLockCacheTypeName, with the record id as key and MutexLockDataInfo JSON as value. The
     * same cache also holds the entity-to-operation-group map and the intent-lock hashes and sets.
     */
    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dataMutex-pagecache", new DistributeCacheHAPolicy(true, true));

    /**
     * The default of 24 hours gives 24 * 60 * 60 = 86400 seconds. This is the time-to-live of lock
     * entries written in afterLocked and of the net group map entries.
     */
    final static int CACHE_KEEP_TIME_S = Integer.parseInt(System.getProperty("mutex.cachetimeout_h", "24")) * 60 * 60;

    /**
     * The default of 8 hours gives 8 * 60 * 60 * 1000 = 28,800,000 ms. releaseTimeoutLock drops
     * any lock whose lockedTime is older than this.
     */
    private static final long LOCK_KEEP_TIME_MS = Long.parseLong(System.getProperty("mutex.maxkeeptime_h", "8")) * 60 * 60 * 1000;

    private static final String SPAN_TYPE_MUTEX = "Mutex";

    /**
     * These two keys hold the caller's auto-clear flag and maximum lock time (in seconds) inside a
     * require map. buildLockInfo copies them onto a new lock only when the flag is true and the
     * time is above zero.
     */
    private static final String KEY_AUTOCLEARLOSTLOCK = "autoclearlostlock";

    private static final String KEY_MAXLOCKTIME = "maxlocktime_s";

    private static final String KEY_INSTANCEID = "instanceId";

    /**
     * Operation key that isIgnoreModifyLock treats as the edit lock that other operations may
     * share.
     */
    private static final String OPTYPE_MODIFY = "modify";

    /**
     * Require maps of the entity and group being locked right now. afterLocked reads them, so they
     * must be set before the lock is taken.
     */
    private List<Map<String, Object>> mutexRequires;

    /**
     * Insert parameter rows gathered by afterLocked and written by batchWriteDb after the lock
     * call returns.
     */
    private List<Object[]> insertDBLockParams = new ArrayList<>();

    /**
     * Entity, group and object id triples of lost locks found in buildLockInfo.
     * batchClearDirtyLock deletes them before the inserts run.
     */
    private List<Object[]> dirtyLockClearParams = new ArrayList<>();

    /**
     * Entity and group of the lock in progress. afterLocked, buildLockInfo and the log lines read
     * these fields instead of taking parameters.
     */
    protected String entityKey;
	protected String groupId;

    /**
     * Record ids handed to WriteLock_Redis together with the lock key. tryRequire replaces the
     * list and afterRelease empties it.
     */
    private List<String> batchConcurrencyData = new ArrayList<>();

    /**
     * Part of the key of a group-wide lock: entity "bill" and group "g1" give "bill__batch_g1"
     * before processSpecialString. afterLocked builds the same key with the account id in front to
     * read that lock's id list.
     */
    final static String KEY_CONCURRENCYBATCH = "_batch";

    /**
     * Prefix of every intent-lock key. buildIntentKey adds "_YX" after the entity to name the
     * per-record hash; buildBatchIntentKey leaves it out for the per-entity id set.
     */
    private static final String INTENT_KEY_PREFIX = "IMUTEX:";

    private static final String INTENT_HASH_SUFFIX = "_YX";

    public DataMutexImpl_Redis() {
        super();
    }

    /**
     * Per-record outcome of the last require call, keyed by record id. afterLocked fills it and
     * batchrequire returns it.
     */
    private Map<String, Boolean> mutexResults = new HashMap<>();

    /**
     * Per-record outcome of the last release call. removeCacheMutex sets TRUE for each id that had
     * a cached lock.
     */
    private Map<String, Boolean> releaseResults = new HashMap<>();

    /**
     * For example, with 2500 ids a single getAll of the type replaces a 2500-key multi-get.
     */
    private int lockInfoSize = 2000; // 超过该数量时直接读取整个缓存类型下的锁信息
    
    /**
     * Shared by all instances; it runs the asynchronous record deletions one at a time, in the order
     * they were queued, so the logged deletion of releaseTimeoutLock runs before the plain deletion
     * that refreshLocks queues for the same rows.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("DataMutexImpl_Redis", 1);

    @Override
    protected String getLockType() {
        return "data";
    }

    /**
     * Empty hook. requireMutex and batchrequire call it first, before resetting their state.
     */
    @Override
    protected void prepared() {

    }

    /**
     * Delegates with isStrict false, so a holder whose session, client and user pass
     * enableReentrant can re-enter the lock.
     */
    @Override
	@Deprecated
	public boolean require(String dataObjId, String groupId, String entityKey, String operationKey) {
		return require(dataObjId, groupId, entityKey, operationKey, false);
	}

    /**
     * Wraps requireMutex in a trace span when realtime tracing is on. The span is closed in
     * finally even if locking throws.
     */
    @Override
    public boolean require(MutexLockInfo mutexLockInfo) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(SPAN_TYPE_MUTEX, "", EntityTraceHint.getHintDisLinkAPM());
                span.addLocaleTag("mutexLockInfo", mutexLockInfo);
            }
            return requireMutex(mutexLockInfo);
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    @Override
	@Deprecated
	public boolean require(String dataObjId, String groupId, String entityKey, String operationKey,
			boolean isStrict) {
		// This lock info carries no record number or call source, and unlike the MutexLockInfo
		// overload, this path opens no trace span.
		MutexLockInfo lockInfo = new MutexLockInfo(dataObjId, null, groupId, entityKey, operationKey, isStrict, null);
		return requireMutex(lockInfo);
	}

    /**
     * Locks one record. It resets the per-call fields, builds a single require map, takes the
     * per-record lock, then persists what afterLocked queued. It returns true only if afterLocked
     * stored TRUE for this id.
     */
    private boolean requireMutex(MutexLockInfo mutexLockInfo) {
        prepared();
        // Fresh collections on each call, so results and queued rows from an earlier call on this
        // instance are not carried over.
        mutexResults = new HashMap<>();
        mutexRequires = new ArrayList<>();
        insertDBLockParams = new ArrayList<>();
        dirtyLockClearParams = new ArrayList<>(1);
        this.entityKey = mutexLockInfo.getEntityNumber();
        this.groupId = mutexLockInfo.getGroupId();
        String dataObjId = mutexLockInfo.getDataObjId();
        Map<String, Object> mutexRequire = new HashMap<>();
        mutexRequire.put("dataObjId", dataObjId);
        mutexRequire.put("dataObjNumber", mutexLockInfo.getDataObjNumber());
        mutexRequire.put("groupId", groupId);
        mutexRequire.put("entityKey", entityKey);
        mutexRequire.put("operationKey", mutexLockInfo.getOperationKey());
        mutexRequire.put("isStrict", mutexLockInfo.isStrict());
        mutexRequire.put("callSource", mutexLockInfo.getCallSource());
        // 允许外部指定最大锁时长
        mutexRequire.put(KEY_AUTOCLEARLOSTLOCK, mutexLockInfo.isAutoClearLostLock());
        mutexRequire.put(KEY_MAXLOCKTIME, mutexLockInfo.getMaxLockTime());
        mutexRequires.add(mutexRequire);
        // Sets the inherited key, path and data fields from entity and group. tryRequire builds
        // the key actually passed to WriteLock_Redis separately.
        lockObjKey = processSpecialString(this.entityKey + "_" + groupId);
        lockPath = getBasePath() + "/" + lockObjKey;
        this.data = "NODATA".getBytes(UTF_8);
        // A false from the lock write returns at once, so nothing queued is written.
        if (!tryRequire(entityKey, dataObjId, groupId, false, null)) {
            return false;
        }
        // Dirty rows are deleted before the new rows go in. Both match on entity, group and object
        // id, so the reverse order would delete the fresh row of a record whose lost lock was just
        // taken over.
        batchClearDirtyLock(dirtyLockClearParams);
        batchWriteDb(insertDBLockParams);
        insertDBLockParams.clear();
        // No entry means afterLocked did not decide this id, for instance because it returned
        // early; that counts as a failed lock.
        Boolean mutexResult = mutexResults.get(dataObjId);
        if (mutexResult != null) {
            return mutexResult;
        }
        return false;
    }

    @Override
    public Map<String, String> getLockInfo() {
        // Uses the first require map of the latest require or batchrequire call on this instance;
        // after batchrequire that is the last entity and group it processed. Returns null before
        // any such call.
        if (mutexRequires == null || mutexRequires.isEmpty()) {
            return null;
        }
        String dataObjId = (String)mutexRequires.get(0).get("dataObjId");
        String group = (String)mutexRequires.get(0).get("groupId");
        String entity = (String)mutexRequires.get(0).get("entityKey");
        return getLockInfo(dataObjId, group, entity);
    }

	@Override
	public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
		// For example, account "a1", entity "bill" and group "g1" read field "100" of type
		// "a1_datalock_bill_g1".
		String type = buildLockCacheTypeName(entityKey, groupId);
		String value = cache.get(type, dataObjId);
		// null means the record has no lock. A blank value yields an empty map rather than null,
		// so callers can tell the two apart.
		if (value == null) {
			return null;
		}
		if (StringUtils.isBlank(value)) {
			return new HashMap<>();
		}
		return JSON.parseObject(value, Map.class);
    }

    @Override
    public List<MutexLockDataInfo> getLockInfo(List<MutexBaseInfo> lockInfo) {
        // Null or empty input gives an empty list. More than 10000 entries throws before any cache
        // read.
        if (CollectionUtils.isEmpty(lockInfo)) {
            return new ArrayList<>(0);
        }
        // 根据单据类型和网控分组对需要查询的数据分组
        if (lockInfo.size() > 10000) {
            // 最多查询一万条
            throw new KDBizException(ResManager.loadKDString("查询的网控锁信息不能超过一万条。", "DataMutexImpl_Redis_0", "bos-mutex", new Object[0]));
        }
        // Ids are bucketed by entity and group so that each cache type is read with one multi-key
        // get.
        Map<String/* entityKey */, Map<String/* groupId */, List<String>>> group = new HashMap<>();
        for (MutexBaseInfo mutexLockInfo : lockInfo) {
            String dataObjId = mutexLockInfo.getDataObjId();
            String entityKey = mutexLockInfo.getEntityNumber();
            String netGroupId = mutexLockInfo.getGroupId();
            if (!group.containsKey(entityKey)) {
                group.put(entityKey, new HashMap<>());
            }
            if (!group.get(entityKey).containsKey(netGroupId)) {
                group.get(entityKey).put(netGroupId, new ArrayList<>());
            }
            group.get(entityKey).get(netGroupId).add(dataObjId);
        }
        List<String> lockInfoValue = new ArrayList<>(lockInfo.size());
		for (Map.Entry<String/* entityKey */, Map<String/* groupId */, List<String>>> entityKeyEntry : group.entrySet()) {
            String entityKey = entityKeyEntry.getKey();
            Map<String/* groupId */, List<String>> groupMap = entityKeyEntry.getValue();
			for (Map.Entry<String/* groupId */, List<String>> groupEntry : groupMap.entrySet()) {
                String groupId = groupEntry.getKey();
                String lockCacheType = buildLockCacheTypeName(entityKey, groupId);
				List<String> cacheData = cache.get(lockCacheType,
						groupEntry.getValue().toArray(new String[0]));
                if (CollectionUtils.isNotEmpty(cacheData)) {
                    lockInfoValue.addAll(cacheData);
                }
            }
        }
        // Blank values are skipped, so records without a lock do not appear. The list follows map
        // iteration order, not input order, and may be shorter than the input.
        List<MutexLockDataInfo> lockInfoData = new ArrayList<>(lockInfoValue.size());
        for (String value : lockInfoValue) {
            if (StringUtils.isNotEmpty(value)) {
                lockInfoData.add(JSON.parseObject(value, MutexLockDataInfo.class));
            }
        }
        return lockInfoData;
    }

    /**
     * 释放单据锁
     */
    @Override
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(SPAN_TYPE_MUTEX, "DataMutexImpl.release", EntityTraceHint.getHintDisLinkAPM());
                span.addLocaleTag("entityKey", entityKey);
                span.addLocaleTag("operationKey", operationKey);
                span.addLocaleTag("dataObjId", dataObjId);
            }

            // A null id returns false without touching the cache or the table.
            if (dataObjId == null) {
                return false;
            }
            releaseResults = new HashMap<>();
            // An empty group makes doRelease take the group from the first matching row, or from
            // the net group map when no row matches.
            doRelease(entityKey, operationKey, new String[]{dataObjId}, "", false);
            // Only removeCacheMutex adds entries, and only TRUE, so a record with no cached lock
            // falls through to false.
            Boolean releaseResult = releaseResults.get(dataObjId);
            if (releaseResult != null) {
                return releaseResult;
            }
            return false;

        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * 强制删除单据锁
     */
    @Override
    public boolean forcerelease(String dataObjId, String entityKey, String operationKey) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(SPAN_TYPE_MUTEX, "DataMutexImpl.forcerelease", EntityTraceHint.getHintDisLinkAPM());
                span.addLocaleTag("entityKey", entityKey);
                span.addLocaleTag("operationKey", operationKey);
                span.addLocaleTag("dataObjId", dataObjId);
            }

            if (dataObjId == null) {
                return false;
            }

            releaseResults = new HashMap<>();
            // Same as release, except that batchDeleteRecord first copies the removed rows into
            // t_mutex_cleardatalock.
            doRelease(entityKey, operationKey, new String[]{dataObjId}, "", true);

            Boolean releaseResult = releaseResults.get(dataObjId);
            if (releaseResult != null) {
                return releaseResult;
            }
            return false;

        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * 释放过期未处理的锁
     */
    @Override
    public void releaseTimeoutLock() {
        // Reads up to 1,000,000 rows and checks each one against its cache entry inside the result
        // handler, before any deletion is queued.
        String querySQL = "select top 1000000 FID, FEntityKey, FGroupID, FOperationKey, FObjectID from t_mutex_datalock ";
        List<Object[]> lockList = DB.query(DBRoute.basedata, querySQL, null, new ResultSetHandler<List<Object[]>>() {

            @Override
            public List<Object[]> handle(ResultSet rs) throws Exception {
                List<Object[]> records = new ArrayList<>();
                while (rs.next()) {
                    Long recId = rs.getLong(1);
                    String entityKey = rs.getString(2);
                    String groupId = rs.getString(3);
                    String dataObjId = rs.getString(5);
                    String data = cache.get(buildLockCacheTypeName(entityKey, groupId), dataObjId);
                    // A row with no cache entry, or a blank one, no longer guards anything, so
                    // only the row is queued for deletion.
                    if (StringUtils.isBlank(data)) {
                        SqlParameter[] sqlParams = new SqlParameter[1];
                        sqlParams[0] = new SqlParameter(":FID", Types.BIGINT, recId);
                        records.add(sqlParams);
                        continue;
                    }
                    Map<String, String> lockInfo = SerializationUtils.fromJsonString(data, Map.class);
                    String lockTime = lockInfo.get("lockedTime");
                    // Example: a lock taken 9 hours ago gives 32,400,000 > 28,800,000 ms. Its row
                    // is queued and its cache entry dropped at once; the row itself is deleted
                    // later on the pool.
                    if ((System.currentTimeMillis() - Long.parseLong(lockTime)) > LOCK_KEEP_TIME_MS) {
                        SqlParameter[] sqlParams = new SqlParameter[1];
                        sqlParams[0] = new SqlParameter(":FID", Types.BIGINT, recId);
                        records.add(sqlParams);
                        cache.remove(buildLockCacheTypeName(entityKey, groupId), dataObjId);
                    }
                }
                return records;
            }
        });
        // Force mode copies each expired row into t_mutex_cleardatalock before deleting it.
        batchDeleteRecord(lockList, true);
        // Runs the cache-versus-table reconciliation afterwards; its own deletions are queued
        // behind the ones above.
        this.refreshLocks();
    }

    /**
     * 补偿机制 清理dataId级加锁丢锁的情况
     */
    @Override
    public void refreshLocks() {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(SPAN_TYPE_MUTEX, "DataMutexImpl.refreshLocks", EntityTraceHint.getHintDisLinkAPM());
            }

            // entityKey->{groupId:{dataObjId:[record]}}
            Map<String, Map<String, Map<String, List<Map<String, Object>>>>> dbRecords = this.readAllDBLock();
            // Only groups listed in the net group map are scanned in the first pass, so cache
            // entries of an unlisted group are not checked here.
            Map<String/* entity */, Map<String/* group */, Map<String/* opkey */, String/* group */>>> netGroups = this.readAllCacheNetGroups();
			for (Map.Entry<String/* entity */, Map<String/* group */, Map<String/* opkey */, String/* group */>>> entity : netGroups
					.entrySet()) {
                Map<String, String> removeGroups = new HashMap<>(entity.getValue().size());
				for (Map.Entry<String/* group */, Map<String/* opkey */, String/* group */>> netGroup : entity.getValue()
						.entrySet()) {
                    String groupId = netGroup.getKey();
                    String cacheType = buildLockCacheTypeName(entity.getKey(), groupId);
                    Map<String, String> cacheValues = cache.getAll(cacheType);
                    Set<String> delDataObjIds = new HashSet<String>();
					for (Map.Entry<String, String> data : cacheValues.entrySet()) {
                        String dataObjId = data.getKey();
                        // A cache entry survives when any row exists for its entity, group and
                        // record id, whatever the row's operation.
                        if (dbRecords.containsKey(entity.getKey()) && dbRecords.get(entity.getKey()).containsKey(groupId)
                            && dbRecords.get(entity.getKey()).get(groupId).containsKey(dataObjId)) {
                            continue;
                        }
                        delDataObjIds.add(dataObjId);
                    }
                    if (!delDataObjIds.isEmpty()) {
                        cache.remove(cacheType, delDataObjIds.toArray(new String[delDataObjIds.size()]));
                    }
                    // cacheValues was read before the removal above. A group emptied in this pass
                    // therefore keeps its net group mapping until a later run finds it empty.
                    if (cacheValues == null || cacheValues.isEmpty()) {
                        removeGroups.putAll(netGroup.getValue());
                    }
                }
                if (!removeGroups.isEmpty()) {
                    this.removeNetGroupCache(entity.getKey(), removeGroups);
                }
            }

            // Second pass: a record with no cache entry holds no lock, so every row of that record
            // is queued for deletion.
            List<Object[]> delRecordIds = new ArrayList<>();
            for (Map.Entry<String, Map<String, Map<String, List<Map<String, Object>>>>> entity : dbRecords.entrySet()) {
                for (Map.Entry<String, Map<String, List<Map<String, Object>>>> netGroup : entity.getValue().entrySet()) {
                    String cacheType = buildLockCacheTypeName(entity.getKey(), netGroup.getKey());
                    // The cache is read again per group, after the removals made by the first
                    // pass.
                    Map<String, String> cacheValues = cache.getAll(cacheType);
                    for (Map.Entry<String, List<Map<String, Object>>> data : netGroup.getValue().entrySet()) {
                        String dataObjId = data.getKey();
                        if (cacheValues.containsKey(dataObjId)) {
                            continue;
                        }
                        for (Map<String, Object> record : data.getValue()) {
                            SqlParameter[] sqlParams = new SqlParameter[1];
                            sqlParams[0] = new SqlParameter(":FID", Types.BIGINT, record.get("recordId"));
                            delRecordIds.add(sqlParams);
                        }
                    }
                }
            }
            // Non-force mode: these rows are deleted without being copied to the clear log.
            batchDeleteRecord(delRecordIds, false);
        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * 功能描述: 批量申锁
     *
     */
    @Override
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> data) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(SPAN_TYPE_MUTEX, "DataMutexImpl.batchrequire", EntityTraceHint.getHintDisLinkAPM());
                span.addLocaleTag("data", data);
            }
            prepared();
            // Reset on each call. Unlike requireMutex, this method sets mutexRequires per group
            // inside the loop below.
            insertDBLockParams = new ArrayList<>(10);
            dirtyLockClearParams = new ArrayList<>(10);
            mutexResults = new HashMap<>(16);

            Map<String/* entityKey */, Map<String/* groupId */, List<Map<String, Object>>>> group = new HashMap<>();
            String entityKey, netGroupId;
            String dataObjId;
            for (Map<String, Object> mutexRequire : data) {
                dataObjId = (String)mutexRequire.get("dataObjId");
                // Every requested id starts as FALSE, so an id whose group fails to lock still
                // appears in the result. Duplicate ids share one entry.
                mutexResults.put(dataObjId, Boolean.FALSE);
                entityKey = (String)mutexRequire.get("entityKey");
                netGroupId = (String)mutexRequire.get("groupId");
                if (!group.containsKey(entityKey)) {
                    group.put(entityKey, new HashMap<>());
                }
                if (!group.get(entityKey).containsKey(netGroupId)) {
                    group.get(entityKey).put(netGroupId, new ArrayList<>());
                }
                group.get(entityKey).get(netGroupId).add(mutexRequire);
            }
            for (Map.Entry<String/* entityKey */, Map<String/* groupId */, List<Map<String, Object>>>> entityEntry : group.entrySet()) {
                // The fields that afterLocked reads are set for each group before its lock is
                // taken, because afterLocked has no parameters for them.
                this.entityKey = entityEntry.getKey();
                for (Map.Entry<String/* groupId */, List<Map<String, Object>>> groupEntry : entityEntry.getValue().entrySet()) {
                    this.groupId = groupEntry.getKey();
                    mutexRequires = new ArrayList<>();
                    mutexRequires.addAll(groupEntry.getValue());
                    lockObjKey = processSpecialString(this.entityKey + "_" + groupId);
                    lockPath = getBasePath() + "/" + lockObjKey;
                    this.data = "NODATA".getBytes(UTF_8);
                    // Collects the group's ids into the list passed with the lock key. For a
                    // single-record group, tryRequire replaces it with an empty list.
                    for (Map<String, Object> map : groupEntry.getValue()) {
                        String objectId = map.get("dataObjId").toString();
                        batchConcurrencyData.add(objectId);
                    }
                    // Two or more records share one group-wide "_batch" key, while a single record
                    // uses its own per-record key. For example, 3 ids in (bill, g1) take one
                    // "bill__batch_g1" lock.
                    if (groupEntry.getValue().size() > 1) {
                        // The boolean result is not used; each id's outcome comes from
                        // mutexResults, filled in afterLocked.
                        tryRequire(this.entityKey, KEY_CONCURRENCYBATCH, groupId, true, batchConcurrencyData);
                    } else {
                        tryRequire(this.entityKey, batchConcurrencyData.get(0), groupId, false, null);
                    }
                }
            }
            // As in requireMutex, dirty rows are deleted before the inserts. Both are written
            // once, after all groups are locked.
            batchClearDirtyLock(dirtyLockClearParams);
            batchWriteDb(insertDBLockParams);
            insertDBLockParams.clear();
            return mutexResults;
        } finally {
            if (span != null) {
                span.close();
            }
        }

    }

    @Override
    public Map<String, Boolean> batchRelease(List<Map<String, Object>> data) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(SPAN_TYPE_MUTEX, "DataMutexImpl.batchRelease", EntityTraceHint.getHintDisLinkAPM());
                span.addLocaleTag("data", data);
            }
            // Every id starts as FALSE; removeCacheMutex turns it TRUE when a cached lock for it
            // existed.
            releaseResults = new HashMap<>(16);
            Map<String/* entityKey */, Map<String/* groupId */, Map<String/* operationKey */, List<String>>>> dataGroup = new HashMap<>();
            String dataObjId;
            String entityKey;
            String operationKey;
            String groupId;
            for (Map<String, Object> dataItem : data) {
                dataObjId = (String)dataItem.get("dataObjId");
                entityKey = (String)dataItem.get("entityKey");
                operationKey = (String)dataItem.get("operationKey");
                // A missing group becomes "", so doRelease looks the group up itself.
                groupId = (String)dataItem.getOrDefault("groupId", "");
                releaseResults.put(dataObjId, Boolean.FALSE);
                // A null id is still recorded as FALSE under the null key, then skipped.
                if (dataObjId == null) {
                    continue;
                }
                if (!dataGroup.containsKey(entityKey)) {
                    dataGroup.put(entityKey, new HashMap<>());
                }
                if (!dataGroup.get(entityKey).containsKey(groupId)) {
                    dataGroup.get(entityKey).put(groupId, new HashMap<>());
                }
                if (!dataGroup.get(entityKey).get(groupId).containsKey(operationKey)) {
                    dataGroup.get(entityKey).get(groupId).put(operationKey, new ArrayList<>());
                }
                dataGroup.get(entityKey).get(groupId).get(operationKey).add(dataObjId);
            }
            for (Map.Entry<String/* entityKey */, Map<String/* groupId */, Map<String/* operationKey */, List<String>>>> entityEntry : dataGroup
                .entrySet()) {
                for (Map.Entry<String/* groupId */, Map<String/* operationKey */, List<String>>> groupEntry : entityEntry.getValue().entrySet()) {
                    for (Map.Entry<String/* operationKey */, List<String>> operationEntry : groupEntry.getValue().entrySet()) {
                        entityKey = entityEntry.getKey();
                        String groupKey = groupEntry.getKey();
                        operationKey = operationEntry.getKey();
                        List<String> dataObjIds = operationEntry.getValue();
                        // One doRelease runs per entity, group and operation, because doRelease
                        // removes a single operation from each lock.
                        doRelease(entityKey, operationKey, dataObjIds.toArray(new String[dataObjIds.size()]), groupKey, false);
                    }
                }
            }
            return releaseResults;

        } finally {
            if (span != null) {
                span.close();
            }
        }
    }

    /**
     * 根据登录信息重新登陆，清理之前登陆的加锁信息
     */
    @Override
    public boolean releaseByReLogin() {
        RequestContext requestContext = RequestContext.get();
        // 默认不开启单租户单终端的限制
        if (getIsTerminalLimit(requestContext.getTenantId())) {
            return true;
        }
        try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_MUTEX, "DataMutexImpl.releaseByReLogin", EntityTraceHint.getHintDisLinkAPM())) {
            String loginUserId = requestContext.getUserId();
            String loginClient = requestContext.getClient();
            String loginSessionId = requestContext.getGlobalSessionId();
            log.info(String.format("releaseMutexByReLogin, loginClient=%s", loginClient));
            SqlParameter[] params = new SqlParameter[3];
            // Only modify locks in the default_netctrl group of the logging-in user are
            // considered. The user id must parse as a long.
            params[0] = new SqlParameter(":FUSERID", Types.BIGINT, Long.parseLong(loginUserId));
            params[1] = new SqlParameter(":FGROUPID", Types.VARCHAR, "default_netctrl");
            params[2] = new SqlParameter(":FOPERATIONKEY", Types.VARCHAR, "modify");

            String sql = "SELECT  FID,  FUSERID,  FSESSIONID,"
                + "  FOPERATIONKEY, FENTITYKEY,  FGROUPID,  FOBJECTID,  FCREATETIME FROM t_mutex_datalock"
                + " WHERE  FUSERID = ? AND FGROUPID = ? AND FOPERATIONKEY = ?";

            List<Map<String, Object>> lockList = new ArrayList<Map<String, Object>>();
            try {
                // 查询当前用户的所有的锁信息记录
                lockList = DB.query(DBRoute.basedata, sql, params, (rs) -> {
                    List<Map<String, Object>> list = new ArrayList<>();
                    try {
                        while (rs.next()) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("recordId", rs.getString(1));
                            map.put("userid", rs.getString(2));
                            map.put("GLOBALSESSION", rs.getString(3));
                            map.put("operationKey", rs.getString(4));
                            map.put("entityKey", rs.getString(5));
                            map.put("groupId", rs.getString(6));
                            map.put("dataObjId", rs.getString(7));
                            list.add(map);
                        }
                        return list;
                    } catch (SQLException e) {
                        throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                    }
                });

            } catch (Exception e2) {
                String msg = String.format("release by login error:%s;  sql:%s", e2.getMessage(), sql);
                throw new KDException(e2, BosErrorCode.sQL, new Object[]{msg});
            }

            List<Object[]> deleteRecord = new ArrayList<>();
            String entityKey;
            String dataObjId;
            String groupId;
            String operationKey;

            if (lockList != null && lockList.size() > 0) {
                for (Map<String, Object> lock : lockList) {
                    dataObjId = lock.get("dataObjId").toString();
                    groupId = lock.get("groupId").toString();
                    entityKey = lock.get("entityKey").toString();
                    operationKey = lock.get("operationKey").toString();

                    String lockCacheType = buildLockCacheTypeName(entityKey, groupId);
                    // lockInfo 实际是个map
                    String value = cache.get(lockCacheType, dataObjId);
                    // A row without its cache entry holds no lock; releaseTimeoutLock clears it.
                    if (value == null) {
                        continue;
                    }

                    // 处理userInfos
                    Map<String, String> lockInfo = SerializationUtils.fromJsonString(value, Map.class);
                    String userId = lockInfo.get("userid");// 用户ID
                    String client = lockInfo.get("client");// 终端类型

                    String sessionId = lockInfo.get("GLOBALSESSION");
                    // A lock is released only when its cached owner has the same user and client
                    // (client compared without case), the client is neither batch nor MQ, and the
                    // global session differs. So a second web login by the same user frees the
                    // first session's modify locks, while the current session keeps its own.
                    if (loginUserId.equals(userId) && loginClient.equalsIgnoreCase(client) && !client.equalsIgnoreCase("batch")
                        && !client.equals("MQ") && !loginSessionId.equals(sessionId)) {
                        // 根据锁信息，执行释放操作
                        doRelease4Login(entityKey, dataObjId, groupId, operationKey, Long.parseLong(lock.get("recordId").toString()),
                            deleteRecord);
                    }
                }
            }
            // Force mode, so the freed rows are logged to t_mutex_cleardatalock before deletion.
            if (deleteRecord.size() > 0) {
                // 清理登录记录
                batchDeleteRecord(deleteRecord, true);
            }
        }

        return true;
    }

    /**
     * 批量申锁时使用实体、批量标识与分组组成的统一锁键
     */
    @SuppressWarnings("deprecation")
    private boolean tryRequire(String entityKey, String dataObjId, String groupId, boolean isBatch,
        List<String> data) {
        // The list goes into the field that the lock constructor in require reads, so it must be
        // assigned before that call.
        this.batchConcurrencyData = data != null ? data : new ArrayList<>();
        // For example, entity "bill", id "100" and group "g1" give "bill_100_g1". A batch uses
        // "bill__batch_g1" instead, so every batch on that entity and group shares one lock.
        String lockObjKey = processSpecialString(entityKey + "_" + dataObjId + "_" + groupId);
        if (isBatch) {  
        	lockObjKey = processSpecialString(entityKey + "_" + KEY_CONCURRENCYBATCH + "_" + groupId);
        }
        return require(lockObjKey, isBatch);
    }

    /**
     * Retries the single-argument require up to 26 times from a count of 0, sleeping 4 ms after
     * each failure. A lock held throughout fails after about 104 ms of sleep, and each attempt
     * adds one stack frame.
     */
    @Deprecated
    private boolean tryRequire(String lockObjKey, int tryCount) {
        if (tryCount > 25) {
            return false;
        }
        if (!require(lockObjKey)) {
            retryDelay(4);
            tryCount++;
            return tryRequire(lockObjKey, tryCount);
        }
        return true;
    }

    /**
     * Returns the result of write() on a WriteLock_Redis whose listener forwards lockAcquired to
     * afterLocked and lockReleased to afterRelease. A null key returns false.
     */
    private boolean require(String lockObjKey, boolean isBatch) {
        if (lockObjKey == null) {
            return false;
        }
        try {
            WriteLock_Redis redisWriteLock = new WriteLock_Redis(lockObjKey, this.batchConcurrencyData, new LockListener() {

                @Override
                public void lockAcquired(boolean isSuccess) {
                    afterLocked(isSuccess, isBatch);
                }

                @Override
                public void lockReleased() {
                    afterRelease();
                }

            }, isBatch);
            // The lock is closed when the block exits, whether write returns or throws.
            try (redisWriteLock) {
                return redisWriteLock.write();
            }
        } catch (KDException kde) {
            throw new KDException(kde, kde.getErrorCode(), new Object[]{kde.getMessage()});
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.bOS, new Object[]{e.getMessage()});
        }
    }

    /**
     * Zero or a negative value skips the sleep. An interrupt ends the sleep early and is not
     * rethrown.
     */
    private void retryDelay(int millis) {
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * 加锁成功后生成锁信息写入缓存，并收集需要写库和清理的锁记录
     */
    protected void afterLocked(boolean isSuccess, boolean isBatch) {
        // Nothing is cached or queued when the lock was not acquired, and results keep their
        // earlier values.
        if (!isSuccess) {
        	return;
        }
        if (isBatch) {
            retryDelay(10);
        }
        Map<String, String> cacheLockInfos = new HashMap<>();
        List<Object[]> sqlParams = new ArrayList<>();
        Date lockTime = new Date();
        String lockCacheType = buildLockCacheTypeName(entityKey, groupId);
        // Existing entries for all ids of the group are read in one call, and each buildLockInfo
        // compares against these values.
        Map<String, String> oldCacheLockInfos = getOldCacheLockInfos(lockCacheType, mutexRequires);
        Set<String> opKeys = new HashSet<>(16);
        List<String> dirtyLockObjIds = new ArrayList<>(10);
        // System property that turns lost-lock clearing on globally (default true). A lock is
        // cleared only when both this property and the stored lock's own flag are on.
        boolean isClearlostlock =
            Boolean.parseBoolean(System.getProperty("mutex.clearlostlock.enable", "true"));
        for (Map<String, Object> mutexRequire : mutexRequires) {
            String dataObjId = (String)mutexRequire.get("dataObjId");
            // For a per-record lock, checks whether this id is listed in the group-wide batch lock
            // data, read under the batch key with the account id in front.
            if (!isBatch) {
                String lockStr = WriteLock_Redis
                    .getBatchLockedData(processSpecialString(RequestContext.get().getAccountId() + "_" + entityKey + "_"
                        + KEY_CONCURRENCYBATCH + "_" + groupId));
                if (StringUtils.isNotBlank(lockStr)) {
                    // 反序列化获得批量锁状态
                    List<String> lockList = SerializationUtils.fromJsonStringToList(lockStr, List.class);
                    // 批量锁缓存中已含有本单据ID时直接返回
                    if (lockList != null && lockList.contains(dataObjId)) {
                        // Returning here ends afterLocked: nothing is cached or queued and the id
                        // gets no new result, so requireMutex reports false and batchrequire keeps
                        // its FALSE.
                        return;
                    }
                }
            }
            String operationKey = (String)mutexRequire.get("operationKey");
            opKeys.add(operationKey);
            
            // Decides this id. It is false when a conflicting lock blocks it; otherwise the merged
            // or new lock info goes into cacheLockInfos and a row may go into sqlParams.
            boolean requireResult = buildLockInfo(mutexRequire, lockTime, oldCacheLockInfos.get(dataObjId), cacheLockInfos,
                sqlParams, isClearlostlock, dirtyLockObjIds);
            mutexResults.put(dataObjId, requireResult);
        }
        if (mutexResults != null) {
            int rsSize = mutexResults.size();
            String rsLog = "DataMutex.afterLocked,size:" + rsSize;
            // Results are logged in full only for 50 or fewer ids, which keeps log lines bounded
            // for large batches.
            if (rsSize <= 50) {
                rsLog += ",rs:" + SerializationUtils.toJsonString(mutexResults);
            }
            log.info(rsLog + ",entityKey:" + this.entityKey + ",groupId:" + this.groupId);
        }
        // All granted entries of the group are written in one put with the 86400-second default
        // life. The operations are then mapped to this group, so release can find the group when
        // none is given.
        if (!cacheLockInfos.isEmpty()) {
            cache.put(lockCacheType, cacheLockInfos, CACHE_KEEP_TIME_S);
            updateNetGroupCache(this.entityKey, this.groupId, opKeys);
        }
        // Each cleared lost lock becomes a delete by entity, group and id, which
        // batchClearDirtyLock runs later.
        if (!dirtyLockObjIds.isEmpty()) {
            for (String dirtyObjId : dirtyLockObjIds) {
                SqlParameter[] params = new SqlParameter[3];
                params[0] = new SqlParameter(":FENTITYKEY", Types.VARCHAR, this.entityKey);
                params[1] = new SqlParameter(":FGROUPID", Types.VARCHAR, groupId);
                params[2] = new SqlParameter(":FOBJECTID", Types.VARCHAR, dirtyObjId);
                dirtyLockClearParams.add(params);
            }
        }
        // Rows are only queued here; the caller writes them after the lock call returns.
        insertDBLockParams.addAll(sqlParams);
    }



    /**
     * 读取已有锁信息，数据量超过lockInfoSize时读取整个缓存类型
     */
    private Map<String, String> getOldCacheLockInfos(String lockCacheType, List<Map<String, Object>> infos) {
        // Above lockInfoSize ids, the whole cache type is fetched; otherwise the ids are
        // deduplicated and fetched by key.
        if (infos.size() > lockInfoSize) {
            return cache.getAll(lockCacheType);
        }
        Set<String> ids = new HashSet<>(infos.size());
        for (Map<String, Object> info : infos) {
            Object id = info.get("dataObjId");
            if (id != null) {
                ids.add((String)id);
            }
        }
        return getOldCacheLockInfos(lockCacheType, ids.toArray(new String[ids.size()]));
    }

    /**
     * 读取已有锁信息，数据量超过lockInfoSize时读取整个缓存类型
     */
    private Map<String, String> getOldCacheLockInfos(String lockCacheType, String [] dataObjIdArr) {
        // No ids gives an empty map without a cache call.
        if (dataObjIdArr == null || dataObjIdArr.length == 0) {
            return Collections.emptyMap();
        }
        if (dataObjIdArr.length > lockInfoSize) {
            return cache.getAll(lockCacheType);
        }
        // Values are paired with ids by position, so the list from cache.get is expected in id
        // order, with null for absent entries.
        List<String> lockInfos = cache.get(lockCacheType, dataObjIdArr);
        Map<String, String> oldCacheLockInfos = new HashMap<>(lockInfos.size());
        for (int i = 0; i < dataObjIdArr.length; i++) {
            oldCacheLockInfos.put(dataObjIdArr[i], lockInfos.get(i));
        }
        return oldCacheLockInfos;
    }

    /**
     * Empties the record-id list once the lock is released, so the next lock call starts without
     * stale ids.
     */
    @Override
    protected void afterRelease() {
        batchConcurrencyData.clear();
    }

    /**
     * 根据申锁参数与现存锁信息生成新的存锁信息
     * 
     * @param isClearLostLock 是否执行丢锁清理
     * @param dirtyLock 需要清理的脏锁
     */
    private boolean buildLockInfo(Map<String/* ele */, Object/* entitykey or dataobjId or groupid... */> mutexRequire, Date lockTime,
        String oldCacheValue, Map<String, String> cacheLockInfos, List<Object[]> sqlParams, boolean isClearLostLock,
        List<String> dirtyLock) {

        MutexLockDataInfo lockInfo = null;
        boolean isReentry = false;
        boolean isNodeLiving = true;
        boolean clearDirtyLock = false;

        String operationKey = (String)mutexRequire.get("operationKey");
        String dataObjId = (String)mutexRequire.get("dataObjId");

        RequestContext rc = RequestContext.get();

        // Only an existing entry can block; a record without an entry takes the new-lock branch
        // below.
        if (oldCacheValue != null) {
            lockInfo = SerializationUtils.fromJsonString(oldCacheValue, MutexLockDataInfo.class);
            // A value that StringUtils.isBlank rejects, such as an absent flag, is read as not
            // strict.
            boolean isStrict = StringUtils.isBlank(mutexRequire.get("isStrict")) ? false : (Boolean)mutexRequire.get("isStrict");
            boolean enableClearLostLock = Boolean.parseBoolean(lockInfo.getAutoClearLostLock());
            String lockedTime = lockInfo.getLockedTime();
            // A blank stored time counts as now, so such a lock does not look expired.
            long lockTime_ms = Long.parseLong(StringUtils.isBlank(lockedTime) ? String.valueOf(System.currentTimeMillis()) : lockedTime);
            String maxLockTime = lockInfo.getMaxLockTime();
            // A blank maximum becomes -1, which turns off the expiry check below.
            long maxLockKeep_s = Long.parseLong(StringUtils.isBlank(maxLockTime) ? "-1" : maxLockTime );
            if (isClearLostLock && enableClearLostLock) {
                isNodeLiving = isLivingNode(lockInfo);
            }
            // A lock is taken over only when the holder's instance is dead and its maximum time
            // has passed. For example, maxlocktime 600 s and a lock taken 700,000 ms ago give
            // 700,000 > 600,000, so the lock is cleared.
            if (!isNodeLiving && maxLockKeep_s > 0L && (System.currentTimeMillis() - lockTime_ms > maxLockKeep_s * 1000)) {
                clearDirtyLock = true;
            } else if (!isIgnoreModifyLock(lockInfo, mutexRequire)) {
                // A held lock blocks unless the request is non-strict and enableReentrant accepts
                // this caller, so a strict request is refused even for its own session. When
                // isIgnoreModifyLock holds, this check is skipped and the operation joins the
                // existing modify lock.
                if (isStrict || !(enableReentrant(rc, lockInfo))) {
                    return false;
                }
            }
        }
        // 清理失效节点遗留的脏锁，按新锁处理
        if (clearDirtyLock) {
            // The id is queued for row deletion and lockInfo is set to null, so the request is
            // built as a brand-new lock.
            dirtyLock.add(dataObjId);
            // 记录异常情况；
            String oldOpKey = lockInfo.getOperationKey();
            lockInfo = null;
            log.info("instance not alive 网络互斥锁异常锁清理： group={} , opkey={} , entitykey={} , dataid={} ", this.groupId, oldOpKey, this.entityKey, dataObjId);
        }
        // New lock: owner, client, session, time and this instance's id come from the current
        // context. isLivingNode later checks that instance id.
        if (lockInfo == null) {
            Set<String> opSet = new HashSet<>();
            opSet.add(operationKey);
            lockInfo = new MutexLockDataInfo(dataObjId, this.entityKey, this.groupId, StringUtils.join(opSet.toArray(), ","));
            lockInfo.setUserId(rc.getUserId());
            lockInfo.setLockedTime(String.valueOf(System.currentTimeMillis()));
            lockInfo.setClient(rc.getClient());
            lockInfo.setGlobalSession(rc.getGlobalSessionId());
            // 加 instance信息
            lockInfo.setInstanceId(Instance.getInstanceId());
            // Missing keys default to false and -1, which store no auto-clear settings. Without
            // them, buildLockInfo cannot clear this lock as lost.
            boolean autoClearDirtyLock = (Boolean)mutexRequire.getOrDefault(KEY_AUTOCLEARLOSTLOCK, Boolean.FALSE);
            long maxLostLockTime = (Long)mutexRequire.getOrDefault(KEY_MAXLOCKTIME, -1L);
            if (autoClearDirtyLock && maxLostLockTime > 0L) {
                lockInfo.setMaxLockTime(Long.toString(maxLostLockTime));
                lockInfo.setAutoClearLostLock("true");
            }

        } else {
            // Existing lock: the operation is added to its comma-separated list, and the time and
            // client are refreshed. Owner, session, instance and auto-clear settings stay from the
            // first holder.
            Set<String> opSet = parseOpSet(lockInfo.getOperationKey());
            if (opSet.contains(operationKey)) {
                isReentry = true;
            }
            opSet.add(operationKey);
            lockInfo.setClient(rc.getClient());
            lockInfo.setLockedTime(String.valueOf(System.currentTimeMillis()));
            lockInfo.setOperationKey(StringUtils.join(opSet.toArray(), ","));
        }
        String lockInfoStr = SerializationUtils.toJsonString(lockInfo);
        cacheLockInfos.put(dataObjId, lockInfoStr);
        // A new operation on an existing lock gets its own row, so one record can have one row per
        // operation.
        if (!isReentry) {
            // 可重入锁不需要创建相应的记录
            sqlParams.add(buildSQLParameter(dataObjId, (String)mutexRequire.get("dataObjNumber"), this.groupId,
                this.entityKey, operationKey, (String)mutexRequire.get("callSource"), lockTime));
        }
        return true;
    }

    /**
     * The holder counts as alive unless auto-clear is on, an instance id is stored and DLock
     * reports that instance dead. A failed check also counts as alive, so doubt keeps the lock.
     */
    private boolean isLivingNode(MutexLockDataInfo lockInfo) {
        if (!Boolean.parseBoolean(lockInfo.getAutoClearLostLock())) {
            // 自动释放锁未开启
            return true;
        }
        String instanceId = lockInfo.getInstanceId();
        if (StringUtils.isBlank(instanceId)) {
            // 没有实例信息，无法判断
            return true;
        }
        try {
            return DLock.isInstanceAlive(instanceId);
        } catch (Exception e) {
            log.error("Mutex获取instance状态信息失败:" + e.getMessage(), e);
            return true;
        }
    }

    // 当前操作是否忽略已经加的修改锁（仅当已有锁的操作只有 modify 时忽略）
    private boolean isIgnoreModifyLock(MutexLockDataInfo lockInfo, Map<String, Object> mutexRequire) {
        // All four conditions must hold: ignoreModify is true, the group is default_netctrl, the
        // requested operation is not modify, and the held lock's only operation is modify. For
        // example, held "modify" with request "submit" gives true, while held "modify,audit" gives
        // false. requireMutex never sets ignoreModify, so only batchrequire maps can carry it.
        Object ignoreModify =  mutexRequire.get("ignoreModify");
        if (StringUtils.isBlank(ignoreModify) || !(Boolean) ignoreModify) {
            return false;
        }
        String groupId = (String)mutexRequire.get("groupId");
        if (!StringUtils.equalsIgnoreCase(groupId, "default_netctrl")) {
            return false;
        }
        String operationKey = (String)mutexRequire.get("operationKey");
        if (StringUtils.equalsIgnoreCase(operationKey, OPTYPE_MODIFY)) {
            return false;
        }
        Set<String> opSet = parseOpSet(lockInfo.getOperationKey());
        if (opSet.size() > 1) {
            return false;
        }
        return opSet.contains(OPTYPE_MODIFY);
    }

    /**
     * Re-entry is allowed for the same global session, for a mobile caller whose client and user
     * match the holder's, or for a web caller with the holder's user. For example, user 7 on web
     * re-enters a lock held by user 7 from another session, but not from another client type.
     */
    private boolean enableReentrant(RequestContext rc, MutexLockDataInfo lockInfo) {
        if (StringUtils.equalsIgnoreCase(rc.getGlobalSessionId(), lockInfo.getGlobalSession())) {
            return true;
        }
        if ("mobile".equalsIgnoreCase(rc.getClient())
            && StringUtils.equalsIgnoreCase(rc.getClient(), lockInfo.getClient())
            && StringUtils.equalsIgnoreCase(rc.getUserId(), lockInfo.getUserId())) {
            return true;
        }

        if (StringUtils.equalsIgnoreCase(rc.getUserId(), lockInfo.getUserId())
            && "web".equalsIgnoreCase(rc.getClient())) {
            return true;
        }
        return false;
    }

    /**
     * Releases one operation on several records of one entity. Matching rows drive the cache
     * updates, and ids without rows are still stripped from the cache; then the cache is written
     * and the rows are queued for deletion.
     */
    private void doRelease(String entityKey, String operationKey, String[] dataObjIds, String oriGroupId, boolean isForce) {
        if (dataObjIds == null) {
            return;
        }
        Map<String, String> cacheLocks = null;
        Map<String, String> upCacheLocks = new HashMap<>();
        Set<String> removeCacheLocks = new HashSet<>();
        String lockCacheType = "";
        String releaseGroupId = oriGroupId;
        List<Object[]> sqlParams = new ArrayList<>(10);
        // Rows are read first because, when no group is given, the first row's group decides which
        // cache type is used.
        List<Map<String, Object>> dbRecords = readDBLock(entityKey, operationKey, releaseGroupId, dataObjIds);
        Set<String> noRecordObjIds = new HashSet<>();
        noRecordObjIds.addAll(Arrays.asList(dataObjIds));
        for (Map<String, Object> dbRecord : dbRecords) {
            // The cache is read once, for all requested ids, on the first row; later rows reuse
            // that map.
            if (cacheLocks == null) {
                if (StringUtils.isBlank(releaseGroupId)) {
                    releaseGroupId = (String)dbRecord.get("groupId");
                }
                lockCacheType = buildLockCacheTypeName(entityKey, releaseGroupId);
                cacheLocks = getOldCacheLockInfos(lockCacheType, dataObjIds);
            }
            String dataObjId = (String)dbRecord.get("dataObjId");
            noRecordObjIds.remove(dataObjId);
            // Each row removes the operation from the cached lock. When one id has several rows,
            // the pending update in upCacheLocks is reused.
            removeCacheMutex(dataObjId, operationKey, cacheLocks.get(dataObjId), upCacheLocks, removeCacheLocks);

            SqlParameter[] delParams = new SqlParameter[1];
            delParams[0] = new SqlParameter(":FID", Types.BIGINT, dbRecord.get("recordId"));
            sqlParams.add(delParams);
        }
        // Ids with no row may still have a cache entry. Without a group, the operation's group
        // comes from the net group map; if none is found, those ids are left alone.
        if (!noRecordObjIds.isEmpty()) {
            if (cacheLocks == null) {
                if (StringUtils.isBlank(releaseGroupId)) {
                    releaseGroupId = getCacheNetGroupId(entityKey, operationKey);
                }
                if (StringUtils.isNotBlank(releaseGroupId)) {
                    lockCacheType = buildLockCacheTypeName(entityKey, releaseGroupId);
                    cacheLocks = getOldCacheLockInfos(lockCacheType,
                            noRecordObjIds.toArray(new String[noRecordObjIds.size()]));
                }
            }
            if (cacheLocks != null) {
                for (String dataObjId : noRecordObjIds) {
                    removeCacheMutex(dataObjId, operationKey, cacheLocks.get(dataObjId), upCacheLocks, removeCacheLocks);
                }
            }
        }
        if (!upCacheLocks.isEmpty()) {
            // Updated entries are written without a time-to-live argument, unlike the put in
            // afterLocked.
            cache.put(lockCacheType, upCacheLocks);
        }
        if (!removeCacheLocks.isEmpty()) {
            cache.remove(lockCacheType, removeCacheLocks.toArray(new String[removeCacheLocks.size()]));
        }
        // Row deletion runs later on the pool, so the rows may still exist when this method
        // returns.
        batchDeleteRecord(sqlParams, isForce);
        // Up to 50 ids are logged by value; larger batches are logged by count.
        if (dataObjIds.length <= 50) {
			log.info(
					"DataMutex.doRelease,dataObjId:{}, entityKey:{}, oriGroupId:{}, releaseGroupId:{}, opKey:{}, isForce:{}",
					Arrays.toString(dataObjIds), entityKey, oriGroupId, releaseGroupId, operationKey, isForce);
        } else {
			log.info(
					"DataMutex.doRelease, dataObjIdLength:{}, entityKey:{}, oriGroupId:{}, releaseGroupId:{}, opKey:{}, isForce:{}",
					dataObjIds.length, entityKey, oriGroupId, releaseGroupId, operationKey, isForce);
        }
    }

    /**
     * Strips one operation from one record's cached lock and appends its row id to the caller's
     * list, which releaseByReLogin deletes in one batch.
     */
    private void doRelease4Login(String entityKey, String dataObjId, String groupId, String operationKey,
        Long fid, List<Object[]> sqlParams) {
        if (dataObjId == null) {
            return;
        }
        Map<String, String> upCacheLocks = new HashMap<>();
        Set<String> removeCacheLocks = new HashSet<>();
        String lockCacheType = buildLockCacheTypeName(entityKey, groupId);

        String cacheLock = cache.get(lockCacheType, dataObjId);
        removeCacheMutex(dataObjId, operationKey, cacheLock, upCacheLocks, removeCacheLocks);

        SqlParameter[] delParams = new SqlParameter[1];
        delParams[0] = new SqlParameter(":FID", Types.BIGINT, fid);
        sqlParams.add(delParams);
        if (!upCacheLocks.isEmpty()) {
            cache.put(lockCacheType, upCacheLocks);
        }
        if (!removeCacheLocks.isEmpty()) {
            cache.remove(lockCacheType, removeCacheLocks.toArray(new String[removeCacheLocks.size()]));
        }

    }

    /**
     * Removes one operation from a lock's JSON. For example, "modify,submit" minus "submit" leaves
     * "modify", which is queued as an update; removing the last operation queues the id for
     * deletion instead.
     */
    private void removeCacheMutex(String dataObjId, String operationKey, String oldCacheValue, Map<String, String> upCacheLocks,
        Set<String> removeCacheLocks) {
        String cacheValue = oldCacheValue;
        // A value already changed earlier in the same release takes priority over the cached
        // value, so two operations removed in one pass both take effect.
        String upCacheLock = upCacheLocks.get(dataObjId);
        if (upCacheLock != null) {
            cacheValue = upCacheLock;
        }
        if (StringUtils.isBlank(cacheValue)) {
            return;
        }
        Map<String, String> lockInfo = JSON.parseObject(cacheValue, Map.class);
        // The lock's operation list is read from the "opkey" entry of the JSON.
        Set<String> opSet = parseOpSet((String)lockInfo.get("opkey"));
        opSet.remove(operationKey);
        if (opSet.isEmpty()) {
            upCacheLocks.remove(dataObjId);
            removeCacheLocks.add(dataObjId);
        } else {
            lockInfo.put("opkey", StringUtils.join(opSet.toArray(), ","));
            upCacheLocks.put(dataObjId, JSON.toJSONString(lockInfo));
        }

        // TRUE is set whenever a cached lock existed, even if the operation was not in its list.
        this.releaseResults.put(dataObjId, Boolean.TRUE);
    }

    /**
     * Splits a comma-separated list into a set: "modify,submit,modify" gives {modify, submit}.
     * Joining the set back follows set order, not the original order.
     */
    private Set<String> parseOpSet(String opKeyStr) {
        String[] opKeyArr = StringUtils.split(opKeyStr, ",");
        Set<String> opSet = new HashSet<String>(16);
        for (String opKey : opKeyArr) {
            opSet.add(opKey);
        }
        return opSet;
    }

    /**
     * 记录实体下各操作对应的网控分组
     */
    private void updateNetGroupCache(String entityKey, String groupId, Set<String> opKeys) {
        // Merges this group into the entity's map of operation to group, such as {"modify":"g1"}.
        // An operation already mapped to another group moves to this one, and the entry lives
        // 86400 s by default.
        String netGroupCacheType = buildNetGroupCacheTypeName();
        String oldNetGroupCache = cache.get(netGroupCacheType, entityKey);
        Map<String, String> cacheGroupIds;
        if (StringUtils.isBlank(oldNetGroupCache)) {
            cacheGroupIds = new HashMap<>(16);
        } else {
            cacheGroupIds = JSON.parseObject(oldNetGroupCache, Map.class);
        }
        for (String opKey : opKeys) {
            cacheGroupIds.put(opKey, groupId);
        }
        cache.put(netGroupCacheType, entityKey, JSON.toJSONString(cacheGroupIds), CACHE_KEEP_TIME_S);
    }

    /**
     * 移除实体下指定操作的网控分组记录
     */
    private void removeNetGroupCache(String entityKey, Map<String, String> removeNetGroups) {
        // Removes an operation only if it still maps to the group being removed, so an operation
        // moved to another group in the meantime keeps its mapping. An emptied map deletes the
        // entity's entry.
        if (StringUtils.isBlank(entityKey) || removeNetGroups == null || removeNetGroups.isEmpty()) {
            return;
        }
        String netGroupCacheType = buildNetGroupCacheTypeName();
        String oldNetGroupCache = cache.get(netGroupCacheType, entityKey);
        if (StringUtils.isNotBlank(oldNetGroupCache)) {
            Map<String, String> cacheGroupIds = JSON.parseObject(oldNetGroupCache, Map.class);
			for (Map.Entry<String, String> netGroup : removeNetGroups.entrySet()) {
				if (StringUtils.equals(cacheGroupIds.get(netGroup.getKey()), netGroup.getValue())) {
                    cacheGroupIds.remove(netGroup.getKey());
                }
            }
            if (cacheGroupIds.isEmpty()) {
                cache.remove(netGroupCacheType, entityKey);
            } else {
                cache.put(netGroupCacheType, entityKey, JSON.toJSONString(cacheGroupIds), CACHE_KEEP_TIME_S);
            }
        }
    }
    /**
     * 获取分组 配置缓存信息。
     */
    private String getCacheNetGroupId(String entityKey, String operationKey) {
        // Returns the group last recorded for this operation. Returns null when the entity has no
        // map or the operation is not in it.
        String netGroupCacheType = buildNetGroupCacheTypeName();
        String oldNetGroupCache = cache.get(netGroupCacheType, entityKey);
        Map<String, String> cacheGroupIds;
        if (StringUtils.isBlank(oldNetGroupCache)) {
            cacheGroupIds = new HashMap<>();
        } else {
            cacheGroupIds = JSON.parseObject(oldNetGroupCache, Map.class);
        }
        return cacheGroupIds.get(operationKey);
    }
    /**
     * Inverts each entity's operation-to-group map into group -> {operation: group}. For example,
     * bill {"modify":"g1","audit":"g2"} becomes bill {g1:{modify:g1}, g2:{audit:g2}}, the inner
     * map being the shape removeNetGroupCache takes.
     */
    private Map<String, Map<String, Map<String, String>>> readAllCacheNetGroups() {
        Map<String, Map<String, Map<String, String>>> netGroups = new HashMap<>();
        String cacheType = buildNetGroupCacheTypeName();
        Map<String, String> cacheValues = cache.getAll(cacheType);
		Iterator<Map.Entry<String, String>> it = cacheValues.entrySet().iterator();// entityKey
        while (it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            if (StringUtils.isBlank(entry.getValue())) {
                continue;
            }
            String entityKey = entry.getKey();
            Map<String, String> ops = JSON.parseObject(entry.getValue(), Map.class);
			Iterator<Map.Entry<String, String>> opit = ops.entrySet().iterator();// operation to group id
            while (opit.hasNext()) {
                Map.Entry<String, String> op = opit.next();
                if (StringUtils.isNotBlank(op.getValue())) {
                    if (!netGroups.containsKey(entityKey)) {
                        netGroups.put(entityKey, new HashMap<>(10));
                    }
                    if (!netGroups.get(entityKey).containsKey(op.getValue())) {
                        netGroups.get(entityKey).put(op.getValue(), new HashMap<>(10));
                    }
                    netGroups.get(entityKey).get(op.getValue()).put(op.getKey(), op.getValue());
                }
            }
        }
        return netGroups;
    }

    /**
     * The twelve parameters must stay in the column order of the insert in batchWriteDb. -5 is
     * BIGINT and 12 is VARCHAR in Types. A null object id or number is stored as a single
     * space.
     */
    private Object[] buildSQLParameter(String dataObjId, String dataObjNumber, String groupId, String entityKey,
        String operationKey, String callSource, Date lockTime) {
        SqlParameter[] params = new SqlParameter[12];

        if (lockTime == null) {
            lockTime = new Date();
        }
        RequestContext rc = RequestContext.get();
        // Each row gets a new id drawn from IDService for t_mutex_datalock.
        long id = IDService.get().genLongId(rc.getAccountId(), "t_mutex_datalock");
        String globalSessionId = rc.getGlobalSessionId();
        params[0] = new SqlParameter(":FID", Types.BIGINT, id);
        params[1] = new SqlParameter(":FUserID", Types.BIGINT, rc.getUserId());
        // A blank session is stored as an empty string.
        params[2] = new SqlParameter(":FSessionID", Types.VARCHAR, StringUtils.isBlank(globalSessionId) ? "" : globalSessionId);
        params[3] = new SqlParameter(":FEntityKey", Types.VARCHAR, entityKey);
        params[4] = new SqlParameter(":FOperationKey", Types.VARCHAR, operationKey);
        params[5] = new SqlParameter(":FGroupID", Types.VARCHAR, groupId);
        params[6] = new SqlParameter(":FObjectID", Types.VARCHAR,
            dataObjId == null ? " " : dataObjId);
        params[7] = new SqlParameter(":fobjectnumber", Types.VARCHAR, dataObjNumber == null ? " " : dataObjNumber);
        params[8] = new SqlParameter(":fclienttype", Types.VARCHAR, rc.getClient());
        params[9] = new SqlParameter(":ftraceid", Types.VARCHAR, rc.getTraceId());
        params[10] = new SqlParameter(":fcallsource", Types.VARCHAR, callSource);
        params[11] = new SqlParameter(":FCreateTime", Types.TIMESTAMP, lockTime);
        return params;
    }

    /**
     * Runs in its own new transaction, so it commits or rolls back independently of the caller. A
     * failure is logged and rolled back, not rethrown.
     */
    private void batchClearDirtyLock(List<Object[]> dirtyParams) {
        // Deletes every row for each entity, group and id triple, whatever the row's operation.
        if (dirtyParams.isEmpty()) {
            return;
        }
        String deleteSql =
            "DELETE FROM T_MUTEX_DATALOCK WHERE FENTITYKEY=? AND FGROUPID=? AND FOBJECTID=? ";
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.executeBatch(DBRoute.basedata, deleteSql, dirtyParams);
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
            }
        }
         
    }
    /**
     * Runs in its own new transaction. A failed insert is logged and rolled back, not rethrown, so
     * the cache entries written in afterLocked stay in place.
     */
    private void batchWriteDb(List<Object[]> sqlParams) {
        if (sqlParams.isEmpty()) {
            return;
        }
        String strInsertSQL = "INSERT INTO t_mutex_datalock (FID,FUserID,FSessionID,FEntityKey,"
            + "FOperationKey,FGroupID,FObjectID,fobjectnumber,fclienttype,ftraceid,fcallsource,FCreateTime) "
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?) ";
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.executeBatch(DBRoute.basedata, strInsertSQL, sqlParams);
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
            }
        }

    }

    /**
     * Returns at once on an empty list. Otherwise the deletion runs on the shared single thread,
     * which is handed the caller's RequestContext.
     */
    private void batchDeleteRecord(List<Object[]> recordIdParams, boolean isForce) {
        if (recordIdParams.size() == 0) {
            return;
        }
        // 线程池处理增加会话到 当前线程上下文
        RequestContext rc = RequestContext.get();
        // The context captured above supplies the user id written into the force-log SQL.
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                String deleteSql = "delete from t_mutex_datalock where fid = ?";
                try (TXHandle handle = TX.requiresNew()) {
                    try {
                        // Force mode copies the rows into t_mutex_cleardatalock, with the current
                        // time and the caller's user id as clearer. This happens in the same
                        // transaction as the delete, so a failure rolls back both.
                        if (isForce) {
                            String logSQL = "INSERT INTO t_mutex_cleardatalock "
                                + " (FID,FUserID,FSessionID,FEntityKey,"
                                + "FOperationKey,FGroupID,FObjectID,FCreateTime,"
                                + "FClearTime,FClearedBy) "
                                + " select FID,FUserID,FSessionID,FEntityKey,FOperationKey,FGroupID,"
                                + "FObjectID,FCreateTime,now(), " + rc.getUserId()
                                + " from t_mutex_datalock  where FID = ? ";
                            DB.executeBatch(DBRoute.basedata, logSQL, recordIdParams);
                        }

                        DB.executeBatch(DBRoute.basedata, deleteSql, recordIdParams);
                    } catch (Exception e) {
                        log.error(e);
                        handle.markRollback();
                    }
                }
            }
        }, RequestContext.get());

    }

    /**
     * Copies one row into t_mutex_cleardatalock with the current time and the caller's user id, in
     * its own transaction. A failure is logged and rolled back.
     */
    private void writeForceLog(Long recId) {
        RequestContext rc = RequestContext.get();
        String strInsertSQL = "INSERT INTO t_mutex_cleardatalock "
            + " (FID,FUserID,FSessionID,FEntityKey,FOperationKey,FGroupID,"
            + "FObjectID,FCreateTime,FClearTime,FClearedBy) "
            + " select FID,FUserID,FSessionID,FEntityKey,FOperationKey,FGroupID,FObjectID,FCreateTime,"
            + "now(), " + rc.getUserId() + " from t_mutex_datalock  where FID = ? ";

        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FID", Types.BIGINT, recId);
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.basedata, strInsertSQL, params);
            } catch (Exception e) {
                log.error(e);
                handle.markRollback();
            }
        }

    }
    
    /**
     * Reads the rows of one entity and operation for the given ids. An empty id array returns an
     * empty list without running a query.
     */
    private List<Map<String, Object>> readDBLock(String entityKey, String operationKey, String groupId,
            String[] dataObjIds) {
        if (dataObjIds == null || dataObjIds.length == 0) {
            return new ArrayList<>();
        }
        List<SqlParameter> params = new ArrayList<>(10);
        params.add(new SqlParameter(":FEntityKey", Types.VARCHAR, entityKey));
        params.add(new SqlParameter(":FOperationKey", Types.VARCHAR, operationKey));
        SqlBuilder sbBuilder = new SqlBuilder();
        sbBuilder.append(
                "select FID,FGroupID,FObjectID from t_mutex_datalock "
                        + "where FEntityKey = ? and FOperationKey = ? and ",
                params.toArray(new Object[params.size()]));
        // Without a group, the query filters only by entity, operation and ids, so rows of every
        // group match.
        if (StringUtils.isNotBlank(groupId)) {
            sbBuilder.append(" FGroupId = ? and ", new SqlParameter[]{new SqlParameter(":FGroupId", Types.VARCHAR, groupId)});
        }
        sbBuilder.appendIn("FObjectID", dataObjIds);
        return DB.query(DBRoute.basedata, sbBuilder,
                new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String, Object>> list = new ArrayList<>(10);
                        while (rs.next()) {
                            Map<String, Object> record = new HashMap<>();
                            record.put("recordId", rs.getLong("FID"));
                            record.put("entityKey", entityKey);
                            record.put("groupId", rs.getString("FGroupID"));
                            record.put("dataObjId", rs.getString("FObjectID"));
                            record.put("operationKey", operationKey);
                            list.add(record);
                        }
                        return list;
                    }
                });
    }

    /**
     * Reads up to 100000 rows into entity, group and record-id buckets. Each bucket holds one map
     * per row, that is, one per operation.
     */
    @SuppressWarnings("deprecation")
	private Map<String /* entityKey */, Map<String/* groupId */, Map<String/* dataObjid */, List<Map<String, Object>>>>> readAllDBLock() {
        String querySQL =
            "select top 100000 FID, FEntityKey, FGroupID, FOperationKey, FObjectID from t_mutex_datalock ";
        return DB.query(DBRoute.basedata, querySQL, null,
                new ResultSetHandler<Map<String/* entityKey */, Map<String/* groupId */, Map<String/* dataObjid */, List<Map<String, Object>>>>>>() {

                    @Override
                    public Map<String /* entityKey */, Map<String/* groupId */, Map<String/* dataObjid */, List<Map<String, Object>>>>> handle(
                        ResultSet rs) throws Exception {
                        Map<String/* entityKey */, Map<String/* groupId */, Map<String/* dataObjid */, List<Map<String, Object>>>>> records =
                            new HashMap<>();
                        while (rs.next()) {
                            Map<String, Object> record = new HashMap<>();
                            Long recId = rs.getLong(1);
                            String entityKey = rs.getString(2);
                            String groupId = rs.getString(3);
                            String operationKey = rs.getString(4);
                            String dataObjId = rs.getString(5);
                            record.put("recordId", recId);
                            record.put("entityKey", entityKey);
                            record.put("groupId", groupId);
                            record.put("dataObjId", dataObjId);
                            record.put("operationKey", operationKey);
                            if (!records.containsKey(entityKey)) {
                                records.put(entityKey, new HashMap<>());
                            }
                            if (!records.get(entityKey).containsKey(groupId)) {
                                records.get(entityKey).put(groupId, new HashMap<>());
                            }
                            if (!records.get(entityKey).get(groupId).containsKey(dataObjId)) {
                                records.get(entityKey).get(groupId).put(dataObjId, new ArrayList<>());
                            }
                            records.get(entityKey).get(groupId).get(dataObjId).add(record);
                        }
                        return records;
                    }
                });
    }

    /**
     * For example, account "a1", entity "bill" and group "g1" give "a1_datalock_bill_g1", which
     * keeps lock entries apart per account.
     */
    private String buildLockCacheTypeName(String entityKey, String groupId) {
        String accountId = RequestContext.get().getAccountId();
        return accountId + "_datalock_" + entityKey + "_" + groupId;
    }

    /**
     * One shared type per account, "<account>_datalock_all_netgroup", keyed by entity.
     */
    private String buildNetGroupCacheTypeName() {
        return buildLockCacheTypeName("all", "netgroup");
    }

    // 测试用单元测试
    private void forceReleaseAllLockForUnitTest() {
        // Clears every cache entry of the groups listed in the net group map, then deletes all
        // rows in one new transaction. An error there is rolled back without being logged.
        Map<String/* entity */, Map<String/* group */, Map<String/* opkey */, String/* group */>>> netGroups =
            this.readAllCacheNetGroups();
		for (Map.Entry<String/* entity */, Map<String/* group */, Map<String/* opkey */, String/* group */>>> entity : netGroups
				.entrySet()) {
			for (Map.Entry<String/* group */, Map<String/* opkey */, String/* group */>> netGroup : entity.getValue()
					.entrySet()) {
                String cacheType = buildLockCacheTypeName(entity.getKey(), netGroup.getKey());
                Map<String, String> cacheValues = cache.getAll(cacheType);
                Set<String> delDataObjIds = new HashSet<>(16);
				for (Map.Entry<String, String> data : cacheValues.entrySet()) {
                    delDataObjIds.add(data.getKey());
                }
                if (!delDataObjIds.isEmpty()) {
                    cache.remove(cacheType, delDataObjIds.toArray(new String[delDataObjIds.size()]));
                }
            }
        }
        String sql = "DELETE FROM t_mutex_datalock ";
        // 清空Db数据
        try (TXHandle handle = TX.requiresNew()) {
            try {
                DB.execute(DBRoute.basedata, sql);
            } catch (Exception e) {
                handle.markRollback();
            }
        }
    }

    @Override
    public IntentLockInfo requireIntent(String dataObjId, String entityKey, String timestamp, String intentKey) {
        // Returns null for a blank entity, id or intent key, and also when a cache call throws.
        if (StringUtils.isBlank(entityKey) || StringUtils.isBlank(dataObjId) || StringUtils.isBlank(intentKey)) {
            return null;
        }
        try {
            HashMap<String, String> dataObjIdMap = new HashMap<>(16);
            RequestContext rc = RequestContext.get();
            IntentLockInfo lockInfo = new IntentLockInfo(entityKey, dataObjId, timestamp, rc.getUserId());
            dataObjIdMap.put(intentKey, JSONObject.toJSONString(lockInfo));
            log.info("requireIntent:" + buildIntentKey(entityKey, dataObjId) + " " + intentKey);
            // The id joins the entity's id set, which is given getDefaultTimeout seconds as its
            // time argument. The per-record hash is put without one.
            cache.addToSet(buildBatchIntentKey(entityKey), new String[] {dataObjId}, getDefaultTimeout());
            // Each record has one hash, whose field intentKey holds the IntentLockInfo JSON, so
            // several intents can share a record.
            cache.put(buildIntentKey(entityKey, dataObjId),dataObjIdMap);
            return lockInfo;
        } catch (Exception e) {
            log.error("Fail to requireIntent: " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean batchReleaseIntent(List<Map<String, Set<String>>> data) {
        EntityTraceSpan span = null;
        try {
            if (EntityTracer.isRealtime()) {
                span = EntityTracer.create(SPAN_TYPE_MUTEX, "DataMutexImpl.batchReleaseIntent", EntityTraceHint.getHintDisLinkAPM());
                span.addLocaleTag("data", data);
            }
            // For each entity, the id set is read once. Only requested ids found in it have their
            // hash removed and are then taken out of the set. An exception stops the loop and
            // returns false, keeping the removals already done.
            for (Map<String, Set<String>> datum : data) {
                for (Map.Entry<String, Set<String>> entry : datum.entrySet()) {
                    String entityKey = entry.getKey();
                    Set<String> dataObjIds = new HashSet<>(16);
                    Set<String> dataObjIdSet = entry.getValue();
                    List<String> dataObjIdList = Arrays.asList(cache.getSetValues(buildBatchIntentKey(entityKey)));
                    for (String dataObjId : dataObjIdSet) {
                        if (dataObjIdList.contains(dataObjId)) {
                            cache.remove(buildIntentKey(entityKey, dataObjId));
                            dataObjIds.add(dataObjId);
                        }
                    }
                    log.info("batchReleaseIntentLocks:" + entityKey + ":" + StringUtils.join(dataObjIds.toArray(), ","));
                    if (dataObjIds.size() > 0) {
                        String [] dataObjIdArray = dataObjIds.toArray(new String[dataObjIds.size()]);
                        cache.removeSetValues(buildBatchIntentKey(entityKey), dataObjIdArray);
                    }
                }
            }
        } catch (Exception e) {
            log.error("Fail to batchReleaseIntent: " + e.getMessage());
            return false;
        } finally {
            if (span != null) {
                span.close();
            }
        }
        return true;
    }

    @Override
    public boolean releaseIntent(String entityKey, String dataObjId) {
        try {
            log.info("releaseIntent: " + buildIntentKey(entityKey, dataObjId));
            if (StringUtils.isNotBlank(dataObjId)) {
                cache.removeSetValues(buildBatchIntentKey(entityKey), new String[]{dataObjId});
            }
            cache.remove(buildIntentKey(entityKey, dataObjId));
            return true;
        } catch (Exception e) {
            log.error("releaseIntent failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean releaseIntent(String entityKey, String dataObjId, String intentKey) {
        try {
            log.info("releaseIntentByKey:" + buildIntentKey(entityKey, dataObjId)+" "+intentKey);
            cache.remove(buildIntentKey(entityKey, dataObjId),intentKey);
            Map<String,String> map = cache.getAll(buildIntentKey(entityKey, dataObjId));
            if(map.size()==0) {
                cache.removeSetValues(buildBatchIntentKey(entityKey), new String[] {dataObjId});
            }
            return true;
        } catch (Exception e) {
            log.error("releaseIntent failed: " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean checkIntentExist(String entityKey, String dataObjId, String intentKey) {
        // True when the field exists, whatever its value; the trace span only records the lookup.
        String value = cache.get(buildIntentKey(entityKey, dataObjId),intentKey);
        if (EntityTracer.isRealtime()) {
            try (EntityTraceSpan span =
                EntityTracer.create(SPAN_TYPE_MUTEX, "DataMutexImpl.checkIntentExist", EntityTraceHint.getHintDisLinkAPM())) {
                span.addLocaleTag("entityKey", entityKey);
                span.addLocaleTag("dataObjId", dataObjId);
                span.addLocaleTag("intentKey", intentKey);
                span.addLocaleTag("cacheValue", value);
            }
        }
		if (value == null) {
            return false;
        }
        return true;
    }

    /**
     * For example, account "a1", entity "bill" and id "100" give "IMUTEX:a1:bill_YX:100".
     */
    private String buildIntentKey(String entityKey, String dataObjId) {
        RequestContext rc = RequestContext.get();
        StringBuilder intentKey = new StringBuilder();
        intentKey.append(INTENT_KEY_PREFIX).append(rc.getAccountId()).append(':')
            .append(entityKey).append(INTENT_HASH_SUFFIX).append(':').append(dataObjId);
        return intentKey.toString();
    }

    /**
     * For example, account "a1" and entity "bill" give "IMUTEX:a1:bill".
     */
    private String buildBatchIntentKey(String entityKey) {
        RequestContext rc = RequestContext.get();
        StringBuilder batchIntentKey = new StringBuilder();
        batchIntentKey.append(INTENT_KEY_PREFIX).append(rc.getAccountId()).append(':')
            .append(entityKey);
        return batchIntentKey.toString();
    }

    /**
     * 3600 seconds when the property is absent or not an integer.
     */
    private int getDefaultTimeout() {
        String s = System.getProperty("redis.defaulttimeout");
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (Exception e) {
                log.error("redis.defaulttimeout is not legal integer: " + s);
                return 3600;
            }
        }
        return 3600;
    }
    /**
     * The tenant property "<tenant>_login.session.terminalLimit" takes priority over the global
     * one. Only "true" or "1" count as on.
     */
    private boolean getIsTerminalLimit(String tenantId) {
        String terminalLimit = System.getProperty(tenantId + "_login.session.terminalLimit");
        if (StringUtils.isBlank(terminalLimit)) {
            terminalLimit = System.getProperty("login.session.terminalLimit");
        }
        return "true".equals(terminalLimit) || "1".equals(terminalLimit);
    }
}
