/*
 * Plain holder for a common role's id, number and name, filled through the three-argument
 * constructor or the setters and read back through the getters, with no check on any value.
 */
package kd.bos.permission.api;

// A common role.
public class RoleInfo {

    private String id;
    private String number;
    private String name;

    public RoleInfo() {
    }

    public RoleInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
