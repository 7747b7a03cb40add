// Stand-in for the Yzj integration config: its sync mode, read from the setting "yzjSyncMode" (perm_setting).
package kd.bos.yzj.model;

public class YzjConfig {
    private int syncMode;

    public YzjConfig(int syncMode) {
        this.syncMode = syncMode;
    }

    public int getSyncMode() {
        return syncMode;
    }
}
