/*
 * Serializable holder of the data object id, entity number and group id that identify a locked
 * object; it is the base of the lock info types. The three-argument constructor takes them in the
 * order dataObjId, entityNumber, groupId, which differs from the field order.
 */
package kd.bos.mutex.impl;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class MutexBaseInfo implements Serializable {


    private String dataObjId;

    private String groupId;

    private String entityNumber;



    public MutexBaseInfo() {
    }

    public MutexBaseInfo(String dataObjId, String entityNumber, String groupId) {
        this.dataObjId = dataObjId;
        this.groupId = groupId;
        this.entityNumber = entityNumber;
    }

    public String getDataObjId() {
        return dataObjId;
    }

    public void setDataObjId(String dataObjId) {
        this.dataObjId = dataObjId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }
}
