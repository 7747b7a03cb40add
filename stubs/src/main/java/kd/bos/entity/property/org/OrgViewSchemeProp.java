// Stand-in for the platform's org view scheme setting of an org field.
package kd.bos.entity.property.org;

public class OrgViewSchemeProp {
    private long id;

    public OrgViewSchemeProp(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
