// Stand-in for the platform's gray-release strategy: a user's gray app groups.
package kd.bos.framework.gray;

import java.util.Map;

public class GrayStrategy {

    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        throw new UnsupportedOperationException("not yet: function permission");
    }
}
