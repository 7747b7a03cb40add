package kd.bos.permission.enums;

// The kinds of change an admin-group request asks for, by their string codes.
public enum OperationTypeEnum {

    ADD("add"),
    UPDATE("update"),
    DELETE("delete");

    private final String code;

    OperationTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
