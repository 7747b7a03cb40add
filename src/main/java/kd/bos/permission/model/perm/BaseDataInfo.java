/*
 * Plain mutable triple of strings for one base-data record, all starting null.
 */
package kd.bos.permission.model.perm;

// Id, number and name of a base-data record.
public class BaseDataInfo {

    /**
     * id is a String here, unlike the Long ids of other models, so a numeric id must be turned
     * into text before setId.
     */
    private String id;
    private String number;
    private String name;

    public BaseDataInfo() {
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }
}
