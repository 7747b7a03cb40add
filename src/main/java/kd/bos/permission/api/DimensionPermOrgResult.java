/*
 * Pairs two HasPermOrgResult values, one per dimension, each null until its setter runs. Each side
 * carries its own all-orgs flag, so callers test hasAllOrgPerm on the main and assist results
 * separately.
 */
package kd.bos.permission.api;

// Permitted orgs on an entity's main and assist dimensions.
public class DimensionPermOrgResult {

    private HasPermOrgResult mainDimension;
    private HasPermOrgResult assistDimension;

    public DimensionPermOrgResult() {
    }

    public HasPermOrgResult getMainDimension() {
        return mainDimension;
    }

    public void setMainDimension(HasPermOrgResult mainDimension) {
        this.mainDimension = mainDimension;
    }

    public HasPermOrgResult getAssistDimension() {
        return assistDimension;
    }

    public void setAssistDimension(HasPermOrgResult assistDimension) {
        this.assistDimension = assistDimension;
    }
}
