// Stand-in for the platform's privacy data model: one value of a privacy-protected field (id: the caller's key of
// the value, data: the plain or encrypted text).
package kd.bos.db.privacy.model;

public class PrivacyDataModel {

    private Object id;
    private String data;

    public PrivacyDataModel() {
    }

    public PrivacyDataModel(Object id, String data) {
        this.id = id;
        this.data = data;
    }

    public Object getId() {
        return id;
    }

    public String getData() {
        return data;
    }
}
