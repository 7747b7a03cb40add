// Stand-in for the platform's form metadata cache: the "forms" declarations (form number -> entity type id).
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.orm.store.Metadata;

public class FormMetadataCache {

    // A form without an entry of its own is the declared entity of the same number.
    public static FormConfig getFormConfig(String formNum) {
        JSONObject form = Metadata.section("forms").getJSONObject(formNum);
        if (form != null) {
            return new FormConfig(form.getString("entity"));
        }
        if (Metadata.entity(formNum) != null) {
            return new FormConfig(formNum);
        }
        throw new KDBizException("form not declared: " + formNum);
    }
}
