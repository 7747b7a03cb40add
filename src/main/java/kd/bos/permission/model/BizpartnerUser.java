/*
 * Holds five plain mutable fields: a Long id and four strings naming a business partner, a user
 * and their types. No setter checks or converts its value, and every field starts null.
 */
package kd.bos.permission.model;

// A user of a business partner; its fields are copied by name to and from bos_bizpartneruser.
public class BizpartnerUser {

    private Long id;
    /**
     * bizpartner and user are typed as String, unlike id, so comparing them with Long ids needs a
     * conversion.
     */
    private String bizpartner;
    private String user;
    /**
     * usertype and bizpartnertype are free strings, and no set of allowed values is enforced here.
     */
    private String usertype;
    private String bizpartnertype;

    public BizpartnerUser() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBizpartner() {
        return bizpartner;
    }

    public String getUser() {
        return user;
    }

    public String getUsertype() {
        return usertype;
    }

    public String getBizpartnertype() {
        return bizpartnertype;
    }

    public void setBizpartner(String bizpartner) {
        this.bizpartner = bizpartner;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public void setBizpartnertype(String bizpartnertype) {
        this.bizpartnertype = bizpartnertype;
    }
}
