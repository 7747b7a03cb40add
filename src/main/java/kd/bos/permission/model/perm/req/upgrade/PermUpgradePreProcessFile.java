package kd.bos.permission.model.perm.req.upgrade;

// A file to pre-process before a permission upgrade: type names the upgrade ("appendPermItemAuthUpgrade",
// "appendPermItemAuthByAppUpgrade" or "appendPermByAppEntNumMapUpgrade"), fileUrl the path of a JSON array of the
// upgrade's rows (each an array of strings, laid out as that upgrade's util describes).
public class PermUpgradePreProcessFile {

    private String type;
    private String fileUrl;

    public PermUpgradePreProcessFile() {
    }

    public PermUpgradePreProcessFile(String type, String fileUrl) {
        this.type = type;
        this.fileUrl = fileUrl;
    }

    public String getType() {
        return type;
    }

    public String getFileUrl() {
        return fileUrl;
    }
}
