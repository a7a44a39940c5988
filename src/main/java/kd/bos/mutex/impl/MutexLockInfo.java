/*
 * Describes one lock request for a data object: its number, the operation key, a strict flag, the
 * call source, and an optional automatic clearing of lost locks together with a maximum lock time.
 * toString gives a compact form that shows entity, id, number, operation, group and strict flag,
 * but leaves out callSource, autoClearLostLock and maxLockTime.
 */
package kd.bos.mutex.impl;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class MutexLockInfo extends MutexBaseInfo {

    private String dataObjNumber;

    private String operationKey;

    private boolean isStrict;

    private String callSource;
    
   /**
    * Defaults to false when either of the first two constructors is used.
    */
   private boolean autoClearLostLock;

    /**
     * Maximum lock time; only replaced by the constructor when autoClearLostLock is true.
     */
    private long maxLockTime = 600L;

    public MutexLockInfo() {
    }

    public MutexLockInfo(String dataObjId, String dataObjNumber, String groupId, String entityNumber, String operationKey, boolean isStrict, String callSource) {
        super(dataObjId, entityNumber, groupId);
        this.dataObjNumber = dataObjNumber;
        this.operationKey = operationKey;
        this.isStrict = isStrict;
        this.callSource = callSource;
    }

    public MutexLockInfo(String dataObjId, String dataObjNumber, String groupId, String entityNumber, String operationKey, boolean isStrict, String callSource, boolean autoClearLostLock, long maxLockTime) {
        super(dataObjId, entityNumber, groupId);
        this.dataObjNumber = dataObjNumber;
        this.operationKey = operationKey;
        this.isStrict = isStrict;
        this.callSource = callSource;
        this.autoClearLostLock = autoClearLostLock;
        // For example, (false, 30) keeps 600, (true, 0) keeps 600, and (true, 30) stores 30.
        if (autoClearLostLock && maxLockTime > 0){
            this.maxLockTime = maxLockTime;
        }
    }

    public String getDataObjNumber() {
        return dataObjNumber;
    }

    public void setDataObjNumber(String dataObjNumber) {
        this.dataObjNumber = dataObjNumber;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isStrict() {
        return isStrict;
    }

    public void setStrict(boolean strict) {
        isStrict = strict;
    }

    public String getCallSource() {
        return callSource;
    }

    public void setCallSource(String callSource) {
        this.callSource = callSource;
    }

	public long getMaxLockTime() {
		return maxLockTime;
	}

	/**
	 * Unlike the constructor, this stores any value, zero or negative included, whatever
	 * autoClearLostLock is.
	 */
	public void setMaxLockTime(long maxLockTime) {
		this.maxLockTime = maxLockTime;
	}

	public boolean isAutoClearLostLock() {
        return autoClearLostLock;
    }

    public void setAutoClearLostLock(boolean autoClearLostLock) {
        this.autoClearLostLock = autoClearLostLock;
    }

    @Override
    public String toString() {
        return String.format("{entityNumber=%s,dataObjId=%s,dataNumber=%s,opKey=%s,netGroup=%s,strict=%s}",
                this.getEntityNumber(), this.getDataObjId(), this.getDataObjNumber(), this.getOperationKey(),
                this.getGroupId(), this.isStrict());
    }
}
