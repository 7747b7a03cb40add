package kd.bos.permission.servicehelper;

import java.util.List;

import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;

// Permission upgrade pre-processing.
public class PermUpgradeService {

    public static PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList) {
        throw new UnsupportedOperationException("not yet: schemes");
    }
}
