// Stand-in for the platform's form configuration: the entity behind a form.
package kd.bos.form;

public class FormConfig {
    private String entityTypeId;

    FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
