package kd.bos.permission.model.perm.req.upgrade;

// A file to pre-process before a permission upgrade.
public class PermUpgradePreProcessFile {

    public PermUpgradePreProcessFile() {
    }
}
