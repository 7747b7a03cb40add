/*
 * Mutable holder pairing a source entity and app with the entity and app used for its permission
 * check. The fields may be filled by the four-argument constructor or by setters, and none is
 * checked for null or emptiness.
 */
package kd.bos.permission.model;

// A check-permission entity mapping to save: the source entity in its app and the entity and app it is checked under.
public class SaveEntityMapInfo {

    /**
     * The four strings are independent. Nothing here requires checkAppId to differ from srcAppId
     * or checkEntNum from srcEntNum, so an entity can be mapped onto itself.
     */
    private String srcEntNum;
    private String srcAppId;
    private String checkEntNum;
    private String checkAppId;

    public SaveEntityMapInfo() {
    }

    public SaveEntityMapInfo(String srcEntNum, String srcAppId, String checkEntNum, String checkAppId) {
        this.srcEntNum = srcEntNum;
        this.srcAppId = srcAppId;
        this.checkEntNum = checkEntNum;
        this.checkAppId = checkAppId;
    }

    public String getSrcEntNum() {
        return srcEntNum;
    }

    public void setSrcEntNum(String srcEntNum) {
        this.srcEntNum = srcEntNum;
    }

    public String getSrcAppId() {
        return srcAppId;
    }

    public void setSrcAppId(String srcAppId) {
        this.srcAppId = srcAppId;
    }

    public String getCheckEntNum() {
        return checkEntNum;
    }

    public void setCheckEntNum(String checkEntNum) {
        this.checkEntNum = checkEntNum;
    }

    public String getCheckAppId() {
        return checkAppId;
    }

    public void setCheckAppId(String checkAppId) {
        this.checkAppId = checkAppId;
    }
}
