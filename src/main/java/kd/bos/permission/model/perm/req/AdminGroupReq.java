/*
 * Mutable request holding a group's id, parent, name, number, description and domain settings.
 * Only id, parent, name and number have setters, so description, domainGroup and domain keep their
 * defaults of null, false and null.
 */
package kd.bos.permission.model.perm.req;

// An admin group to add, update or delete.
public class AdminGroupReq {

    private Long id;
    private Long parent;
    private String name;
    private String number;
    private String description;
    private boolean domainGroup;
    private Long domain;

    public Long getId() {
        return id;
    }

    public Long getParent() {
        return parent;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Reads the flag through a name without the usual is or get prefix. It is false by default.
     */
    public boolean domainGroup() {
        return domainGroup;
    }

    public Long getDomain() {
        return domain;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
