/*
 * Immutable result holder: the constructor fixes code, message and typed payload, which are only
 * read afterwards. No code value is given a meaning here.
 */
package kd.bos.permission.model;

// A code, a message and a data payload.
public class PermRes<T> {

    private final int code;
    private final String msg;
    private final T data;

    public PermRes(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
