/*
 * Typed view of a stored lock record whose fields carry the record's key names. @JsonProperty maps
 * operationKey, userId, globalSession, maxLockTime and autoClearLostLock to "opkey", "userid",
 * "GLOBALSESSION", "maxlocktime_s" and "autoclearlostlock", and the getters repeat these names
 * through SimplePropertyAttribute. lockedTime and client keep their own names, so they match keys
 * that Mutex writes. Every value, times and flags included, is held as a string.
 */
package kd.bos.mutex.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class MutexLockDataInfo extends MutexBaseInfo implements Serializable {

    private static final long serialVersionUID = -7133002746090817808L;

	@JsonProperty("opkey")
	private String operationKey;

	@JsonProperty("userid")
    private String userId;

	/**
	 * Kept as a string of epoch milliseconds, as Mutex writes it.
	 */
	private String lockedTime;

	private String client;

	/**
	 * globalSessionId
	 */
	@JsonProperty("GLOBALSESSION")
    private String globalSession;
	
	/**
	 * Has no JSON or property-name mapping, so it is bound under its own field name.
	 */
	private String instanceId;

    @JsonProperty("maxlocktime_s")
    private String maxLockTime;
    
    @JsonProperty("autoclearlostlock")
    private String autoClearLostLock;

    @SimplePropertyAttribute(name = "opkey")
    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    @SimplePropertyAttribute(name = "userid")
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLockedTime() {
        return lockedTime;
    }

    public void setLockedTime(String lockedTime) {
        this.lockedTime = lockedTime;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    @SimplePropertyAttribute(name = "GLOBALSESSION")
    public String getGlobalSession() {
        return globalSession;
    }

    public void setGlobalSession(String globalSession) {
        this.globalSession = globalSession;
    }
    
    public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

    @SimplePropertyAttribute(name = "maxlocktime_s")
    public String getMaxLockTime() {
        return maxLockTime;
    }

    public void setMaxLockTime(String maxLockTime) {
        this.maxLockTime = maxLockTime;
    }

    @SimplePropertyAttribute(name = "autoclearlostlock")
    public String getAutoClearLostLock() {
        return autoClearLostLock;
    }

    public void setAutoClearLostLock(String autoClearLostLock) {
        this.autoClearLostLock = autoClearLostLock;
    }

    /**
     * entityKey is passed on as the base class's entityNumber.
     */
    public MutexLockDataInfo(String dataObjId, String entityKey, String groupId, String operationKey) {
        super(dataObjId, entityKey, groupId);
        this.operationKey = operationKey;
    }

    /**
     * No-argument constructor, which Jackson needs when it builds instances from JSON.
     */
    public MutexLockDataInfo() {
	}

}
