// Stand-in for the platform's user history writer.
package kd.bos.org.history;

import java.util.List;

public class UserHistoryUtils {

    public static void saveUserHistory(List<Long> userIds) {
        throw new UnsupportedOperationException("not yet: roles");
    }
}
