/*
 * Instances come only from the three static factories, because the constructor is private. ok()
 * and ok(data) set code 0 with a null message, and fail(msg) sets -1 with null data.
 */
package kd.bos.permission.model;

// The outcome of a permission operation: code 0 with optional data, or code -1 with a message.
public class PermResult {

    private final int code;
    private final String msg;
    private final Object data;

    private PermResult(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static PermResult ok() {
        return new PermResult(0, null, null);
    }

    public static PermResult ok(Object data) {
        return new PermResult(0, null, data);
    }

    public static PermResult fail(String msg) {
        return new PermResult(-1, msg, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }

    /**
     * isOk tests only the code, so ok() with null data still counts as success.
     */
    public boolean isOk() {
        return code == 0;
    }
}
