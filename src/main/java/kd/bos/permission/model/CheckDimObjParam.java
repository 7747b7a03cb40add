/*
 * Carries one record's key with the two org ids it is checked against. The values can be set
 * through the three-argument constructor or one setter at a time.
 */
package kd.bos.permission.model;

// One record to check: its id and its main and assist dimension orgs.
public class CheckDimObjParam {

    /**
     * id is typed Object, so a record's key may be of any type. The two org ids are boxed Longs
     * and may be null.
     */
    private Object id;
    private Long dimensionOrg;
    /**
     * A null assist dimension org is stored as is, and nothing here substitutes the main org for
     * it.
     */
    private Long assistDimensionOrg;

    public CheckDimObjParam() {
    }

    public CheckDimObjParam(Object id, Long dimensionOrg, Long assistDimensionOrg) {
        this.id = id;
        this.dimensionOrg = dimensionOrg;
        this.assistDimensionOrg = assistDimensionOrg;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Long getDimensionOrg() {
        return dimensionOrg;
    }

    public void setDimensionOrg(Long dimensionOrg) {
        this.dimensionOrg = dimensionOrg;
    }

    public Long getAssistDimensionOrg() {
        return assistDimensionOrg;
    }

    public void setAssistDimensionOrg(Long assistDimensionOrg) {
        this.assistDimensionOrg = assistDimensionOrg;
    }
}
