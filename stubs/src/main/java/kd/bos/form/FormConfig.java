// Stand-in for the platform's form configuration: the entity behind a form.
package kd.bos.form;

public class FormConfig {
    private String entityTypeId;

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
