// Stand-in for the platform's form configuration factory: cached form rights of users.
package kd.bos.mvc;

import java.util.List;

public class FormConfigFactory {

    public static void cancelShowFormRights(List<Long> userIds) {
        throw new UnsupportedOperationException("not yet: admin");
    }
}
