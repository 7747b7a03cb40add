/*
 * Mutable request built setter by setter. It names the entity and operation key, carries the
 * records to operate on, and bundles the options and permission-log fields for the run. Every
 * field starts null, and no setter validates its value.
 */
package kd.bos.permission.model.perm.req;

import kd.bos.dataentity.entity.DynamicObject;

// An operation to run on permission records, with its permission-log details.
public class PermOperationReq {

    private String operEntnum;
    private String operationKey;
    /**
     * The array is stored and returned as the same reference, so changes to its elements after
     * setDataEntities are seen by anyone who reads it.
     */
    private DynamicObject[] dataEntities;
    /**
     * A boxed Boolean has three states: null when never set, as well as true and false. Callers
     * must handle null before unboxing.
     */
    private Boolean entSavePermlog;
    /**
     * needClearAllCache and alreadyCheckBusiParam are strings rather than booleans, and this class
     * gives no meaning to their values.
     */
    private String needClearAllCache;
    /**
     * The four permLog fields are independent strings, and nothing here ties permLogOp to
     * operationKey.
     */
    private String permLogBusiType;
    private String permLogOp;
    private String permLogOpbtn;
    private String permLogInterfaceMethod;
    private String alreadyCheckBusiParam;

    public PermOperationReq() {
    }

    public void setOperEntnum(String operEntnum) {
        this.operEntnum = operEntnum;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setDataEntities(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void setEntSavePermlog(Boolean entSavePermlog) {
        this.entSavePermlog = entSavePermlog;
    }

    public void setNeedClearAllCache(String needClearAllCache) {
        this.needClearAllCache = needClearAllCache;
    }

    public void setPermLogBusiType(String permLogBusiType) {
        this.permLogBusiType = permLogBusiType;
    }

    public void setPermLogOp(String permLogOp) {
        this.permLogOp = permLogOp;
    }

    public void setPermLogOpbtn(String permLogOpbtn) {
        this.permLogOpbtn = permLogOpbtn;
    }

    public void setPermLogInterfaceMethod(String permLogInterfaceMethod) {
        this.permLogInterfaceMethod = permLogInterfaceMethod;
    }

    public void setAlreadyCheckBusiParam(String alreadyCheckBusiParam) {
        this.alreadyCheckBusiParam = alreadyCheckBusiParam;
    }

    public String getOperEntnum() {
        return operEntnum;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public Boolean getEntSavePermlog() {
        return entSavePermlog;
    }

    public String getNeedClearAllCache() {
        return needClearAllCache;
    }

    public String getPermLogBusiType() {
        return permLogBusiType;
    }

    public String getPermLogOp() {
        return permLogOp;
    }

    public String getPermLogOpbtn() {
        return permLogOpbtn;
    }

    public String getPermLogInterfaceMethod() {
        return permLogInterfaceMethod;
    }

    public String getAlreadyCheckBusiParam() {
        return alreadyCheckBusiParam;
    }
}
