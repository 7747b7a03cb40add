// Stand-in for the platform's permission-control settings of an entity (the "permission" block of its declaration).
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;

/**
 * Copies five settings out of a JSON permission block once, at construction, and exposes them
 * read-only; absent flags read as false and absent strings as null.
 */
public class PermissionControlType {
    private String dimension;
    private String dataDimensionField;
    private String dataAssistDimensionField;
    private boolean controlFunction;
    private boolean anonymousUserControl;

    PermissionControlType(JSONObject perm) {
        dimension = perm.getString("dimension");
        dataDimensionField = perm.getString("dataDimensionField");
        dataAssistDimensionField = perm.getString("dataAssistDimensionField");
        controlFunction = perm.getBooleanValue("controlFunction");
        anonymousUserControl = perm.getBooleanValue("anonymousUserControl");
    }

    public String getDimension() {
        return dimension;
    }

    public String getDataDimensionField() {
        return dataDimensionField;
    }

    public String getDataAssistDimensionField() {
        return dataAssistDimensionField;
    }

    public boolean isControlFunction() {
        return controlFunction;
    }

    public boolean isAnonymousUserControl() {
        return anonymousUserControl;
    }
}
