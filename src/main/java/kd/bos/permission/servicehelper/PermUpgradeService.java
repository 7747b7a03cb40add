/*
 * Reads each pre-processing file as a JSON array of rows and hands the rows, with one shared info
 * buffer, to the upgrade utility that the file's type selects. upgradePreProcess walks the files
 * in list order. The first file whose upgrade fails or throws ends the loop, so later files are
 * never read. Permission caches are cleared, and the info returned, only when the loop finishes
 * without a failure.
 */
package kd.bos.permission.servicehelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.AppendPermByAppEntNumMapAuthorizeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthByAppUpgradeUtil;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;

// Permission upgrade pre-processing: runs the upgrade each file names on the file's rows, all files in one
// transaction (a failing file undoes them all). The data of the result is the process information.
public class PermUpgradeService {

    public static PermResult upgradePreProcess(List<PermUpgradePreProcessFile> fileList) {
        StringBuilder info = new StringBuilder();
        // The handle closes on every path out of this block, including the early return, so a
        // rollback mark set inside the loop applies to the work of all earlier files.
        try (TXHandle tx = TX.required()) {
            for (PermUpgradePreProcessFile file : fileList) {
                PermResult result;
                try {
                    result = upgrade(file, info);
                } catch (IOException | RuntimeException e) {
                    info.append(e.getMessage());
                    result = PermResult.fail(e.getMessage());
                }
                if (!result.isOk()) {
                    tx.markRollback();
                    // The message carries the failing file's URL and everything info holds so far,
                    // including text appended by earlier files that succeeded.
                    return PermResult.fail(ResManager.loadKDString("升级预处理文件%s失败：%s", "PermUpgradeService_0", "bos-mservice-permission",
                            file.getFileUrl(), info));
                }
            }
        }
        // Reached only when no file failed; an empty list also gets here and yields ok with empty
        // info.
        CacheMrg.clearAllCache();
        return PermResult.ok(info.toString());
    }

    private static PermResult upgrade(PermUpgradePreProcessFile file, StringBuilder info) throws IOException {
        List<Object[]> rows = new ArrayList<>();
        // The file must hold a JSON array. An element that is itself an array becomes an Object[]
        // row, and any other element is kept as a null entry, so the row count equals the element
        // count.
        for (Object row : JSON.parseArray(new String(Files.readAllBytes(Paths.get(file.getFileUrl())), StandardCharsets.UTF_8))) {
            rows.add(row instanceof JSONArray ? ((JSONArray) row).toArray() : null);
        }
        // String.valueOf turns a null type into "null", which reaches the default branch instead
        // of making the switch throw.
        String type = String.valueOf(file.getType());
        switch (type) {
            case "appendPermItemAuthUpgrade":
                return AppendPermItemAuthUpgradeUtil.upgrade(rows, info);
            case "appendPermItemAuthByAppUpgrade":
                return AppendPermItemAuthByAppUpgradeUtil.upgrade(rows, info);
            case "appendPermByAppEntNumMapUpgrade":
                return AppendPermByAppEntNumMapAuthorizeUtil.upgrade(rows, info);
            default:
                // An unknown type fails with the type as its message, and the caller then rolls
                // back.
                info.append(ResManager.loadKDString("未知的升级类型：%s", "PermUpgradeService_1", "bos-mservice-permission", type));
                return PermResult.fail(type);
        }
    }
}
