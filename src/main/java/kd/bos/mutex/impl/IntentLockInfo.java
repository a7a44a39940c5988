/*
 * Holds one intent on a data object: its entity key, object id, timestamp and the id of the user
 * who took it. All fields are final and set only by the constructor, with plain getters.
 */
package kd.bos.mutex.impl;

/**
 * An intent on a data object, stored as JSON under its intent key.
 */
public class IntentLockInfo {

    private final String entityKey;

    private final String dataObjId;

    private final String timestamp;

    private final String userId;

    public IntentLockInfo(String entityKey, String dataObjId, String timestamp, String userId) {
        this.entityKey = entityKey;
        this.dataObjId = dataObjId;
        this.timestamp = timestamp;
        this.userId = userId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }
}
