/*
 * Plain mutable holder of a user's id, name, phone and usertype. Every field starts null, and each
 * getter returns whatever its setter last stored.
 */
package kd.bos.permission.model;

// A user; its fields are copied by name to and from bos_user.
public class User {

    private Long id;
    private String name;
    /**
     * phone is kept exactly as given, with no format check.
     */
    private String phone;
    private String usertype;

    public User() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getUsertype() {
        return usertype;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }
}
