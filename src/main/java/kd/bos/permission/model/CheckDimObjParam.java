package kd.bos.permission.model;

// One record to check: its id and its main and assist dimension orgs.
public class CheckDimObjParam {

    private Object id;
    private Long dimensionOrg;
    private Long assistDimensionOrg;

    public Object getId() {
        return id;
    }

    public Long getDimensionOrg() {
        return dimensionOrg;
    }

    public Long getAssistDimensionOrg() {
        return assistDimensionOrg;
    }
}
