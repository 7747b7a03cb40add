// Stand-in for the platform's permission-control settings of an entity.
package kd.bos.entity;

public class PermissionControlType {
    private String dimension;
    private String dataDimensionField;
    private String dataAssistDimensionField;
    private boolean controlFunction;
    private boolean anonymousUserControl;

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
