/*
 * Holds a business partner's id, name, type and number as plain mutable fields. Each getter
 * returns what its setter last stored, and a new instance starts with all four null.
 */
package kd.bos.permission.model;

// A business partner; its fields are copied by name to and from bd_bizpartner.
public class Bizpartner {

    /**
     * id is a boxed Long, so it stays null until setId is called.
     */
    private Long id;
    private String name;
    private String type;
    private String number;

    public Bizpartner() {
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

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
