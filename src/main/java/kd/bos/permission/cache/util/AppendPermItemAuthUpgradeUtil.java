package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.model.PermResult;

/**
 * Upgrade: map old entity/permission-item grants to new ones.
 * Each row is {String oldEntityNum, String oldPermItemId, String newEntityNum, String newPermItemId}: wherever the old
 * item of the old entity is granted (a role's perm_roleperm row, a perm_userperm detail row, a business role's
 * permission) or disabled (perm_disfunperm, a business role's disabled permission), the same row is added for the
 * new entity and item in the same app. The data of the result is the number of rows added.
 */
public class AppendPermItemAuthUpgradeUtil {

    private static final String[] COLUMNS = { "fbizappid", "fentitytypeid", "fpermitemid" };
    // table:key column
    private static final String[] GRANTS = { "t_perm_roleperm:fid", "t_perm_userpermdetail:fentryid", "t_perm_bizroleperm:fentryid" };
    private static final String[] DISABLED = { "t_perm_disfunperm:fid", "t_perm_bizroledisperm:fentryid" };

    public static PermResult upgrade(List<Object[]> oldEntPerItem2NewMapList, StringBuilder processInfo) {
        return upgrade(oldEntPerItem2NewMapList, 4, true, processInfo, r -> new String[] { null, r[0], r[1], null, r[2], r[3] });
    }

    // Each row of width non-blank values, turned by spec into {app, entity, item, new app, new entity, new item}
    // (source null: any; target null: unchanged), copies the matching grant rows with the new values, unless such a
    // row exists. All rows in one transaction; a bad row changes nothing.
    static PermResult upgrade(List<Object[]> rows, int width, boolean withDisabled, StringBuilder processInfo, Function<String[], String[]> spec) {
        StringBuilder info = processInfo == null ? new StringBuilder() : processInfo;
        List<String[]> specs = new ArrayList<>();
        for (Object[] row : rows) {
            if (row == null || row.length < width || Arrays.stream(row, 0, width).anyMatch(v -> v == null || v.toString().trim().isEmpty())) {
                String msg = ResManager.loadKDString("升级数据行无效：%s", "AppendPermItemAuthUpgradeUtil_0", "bos-mservice-permission", Arrays.toString(row));
                info.append(msg).append('\n');
                return PermResult.fail(msg);
            }
            String[] values = Arrays.stream(row, 0, width).map(v -> v.toString().trim()).toArray(String[]::new);
            specs.add(spec.apply(values));
        }
        int total = 0;
        try (TXHandle tx = TX.required()) {
            try {
                for (int i = 0; i < specs.size(); i++) {
                    int count = 0;
                    for (String table : GRANTS) {
                        count += append(table, specs.get(i));
                    }
                    for (int t = 0; withDisabled && t < DISABLED.length; t++) {
                        count += append(DISABLED[t], specs.get(i));
                    }
                    info.append(ResManager.loadKDString("%s：追加%s条授权。", "AppendPermItemAuthUpgradeUtil_1", "bos-mservice-permission",
                            Arrays.toString(rows.get(i)), count)).append('\n');
                    total += count;
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                info.append(e.getMessage()).append('\n');
                return PermResult.fail(e.getMessage());
            }
        }
        CacheMrg.clearAllCache();
        return PermResult.ok(total);
    }

    private static int append(String tableKey, String[] spec) {
        String table = tableKey.substring(0, tableKey.indexOf(':'));
        String key = tableKey.substring(tableKey.indexOf(':') + 1);
        StringJoiner where = new StringJoiner(" and ", " where ", "").setEmptyValue("");
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < COLUMNS.length; i++) {
            if (spec[i] != null) {
                where.add(COLUMNS[i] + " = ?");
                params.add(spec[i]);
            }
        }
        int count = 0;
        for (Map<String, Object> row : rows("select * from " + table + where, params)) {
            for (int i = 0; i < COLUMNS.length; i++) {
                if (spec[i + 3] != null) {
                    row.put(COLUMNS[i], spec[i + 3]);
                }
            }
            StringJoiner same = new StringJoiner(" and ");
            List<Object> values = new ArrayList<>();
            row.forEach((column, value) -> {
                if (!column.equals(key) && !"fseq".equals(column)) {
                    same.add(column + (value == null ? " is null" : " = ?"));
                    if (value != null) {
                        values.add(value);
                    }
                }
            });
            if (rows("select " + key + " from " + table + " where " + same, values).isEmpty()) {
                row.put(key, DB.genLongId(table));
                DB.execute(DBRoute.permission, "insert into " + table + " (" + String.join(", ", row.keySet()) + ") values ("
                        + String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
                count++;
            }
        }
        return count;
    }

    // The rows a query selects, each column (lower case) -> value.
    public static List<Map<String, Object>> rows(String sql, List<Object> params) {
        return DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }
}
