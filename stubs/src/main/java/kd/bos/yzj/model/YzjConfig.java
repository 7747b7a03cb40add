// Stand-in for the Yzj integration config: its sync mode.
package kd.bos.yzj.model;

public class YzjConfig {
    private int syncMode;

    public int getSyncMode() {
        return syncMode;
    }
}
