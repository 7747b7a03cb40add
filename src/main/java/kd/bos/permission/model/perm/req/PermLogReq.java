/*
 * Holds three strings for a log entry: business type, operation button and interface method. They
 * are set only through the three-argument constructor and are null after the no-arg one.
 */
package kd.bos.permission.model.perm.req;

// What a permission-log entry records about a change.
public class PermLogReq {

    private String busiType;
    private String opBtn;
    private String interfaceMethod;

    public PermLogReq() {
    }

    public PermLogReq(String busiType, String opBtn, String interfaceMethod) {
        this.busiType = busiType;
        this.opBtn = opBtn;
        this.interfaceMethod = interfaceMethod;
    }

    public String getBusiType() {
        return busiType;
    }

    public String getOpBtn() {
        return opBtn;
    }

    public String getInterfaceMethod() {
        return interfaceMethod;
    }
}
