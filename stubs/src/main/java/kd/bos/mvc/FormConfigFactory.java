// Stand-in for the platform's form configuration factory: cached form rights of users. The stand-in caches no form
// rights, so there is nothing to cancel.
package kd.bos.mvc;

import java.util.List;

public class FormConfigFactory {

    public static void cancelShowFormRights(List<Long> userIds) {
    }
}
