/*
 * Mutable holder for an org's id, number and name. OrgHelper fills it from bos_org rows and keys
 * its maps by the id.
 */
package kd.bos.permission.cache.model;

// An organisation: id, number and name.
public class Org {

    private Long orgId;
    private String orgNumber;
    private String orgName;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
