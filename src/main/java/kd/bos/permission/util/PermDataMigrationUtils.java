package kd.bos.permission.util;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.store.Metadata;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.AppendPermItemAuthUpgradeUtil;

// Permission data migration: builds SQL scripts (one "insert into <table> (<columns>) values (<literals>);" per stored
// row, entry rows after their header) of chosen rows of the store, and exports and imports them as files.
public class PermDataMigrationUtils {

    private static final Log logger = LogFactory.getLog(PermDataMigrationUtils.class);
    private static final Set<String> KINDS = Set.of("string", "long", "int", "boolean", "decimal", "date", "localestring");

    // The rules with their rule objects. Without the enabled status the rule objects are written without their
    // enabled flag, so they arrive disabled. The users excepted from a rule are its directors (perm_director, who may
    // operate on the rows of their orgs); the store keeps no user-group or role exceptions, so those flags add nothing.
    public static StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser, boolean containExUserGrp, boolean containExRole) {
        StringBuilder sql = new StringBuilder();
        Set<String> omit = containEnabledStatus ? Collections.emptySet() : Set.of("fobjenabled");
        List<Object> ruleIds = ids(append(sql, "perm_operationrule", "id", rulesId, omit));
        List<Object> objIds = ids(append(sql, "perm_operationruleobj", "operationrule", ruleIds, omit));
        if (containExUser) {
            append(sql, "perm_director", "operationruleobj", objIds, omit);
        }
        return sql;
    }

    // paraMap: "roleIds" (Set<String>); each true flag adds the roles' rows of one kind: "include_dimuser" user
    // assignments, "include_dimug" user-group assignments, "include_field" field schemes, "include_dr" data rules
    // (with the schemes and rules they name). The role function permissions always go with the roles.
    @SuppressWarnings("unchecked")
    public static StringBuilder generateComRolesSql(Map<String, Object> paraMap) {
        StringBuilder sql = new StringBuilder();
        Set<String> none = Collections.emptySet();
        List<Object> roleIds = ids(append(sql, "perm_role", "id", (Collection<Object>) paraMap.get("roleIds"), none));
        append(sql, "perm_roleperm", "role", roleIds, none);
        if (Boolean.TRUE.equals(paraMap.get("include_dimuser"))) {
            append(sql, "perm_userrole", "role", roleIds, none);
        }
        if (Boolean.TRUE.equals(paraMap.get("include_dimug"))) {
            append(sql, "perm_usrgrprole", "role", roleIds, none);
        }
        if (Boolean.TRUE.equals(paraMap.get("include_field"))) {
            appendWithRef(sql, "perm_rolefieldscheme", roleIds, "fieldscheme");
        }
        if (Boolean.TRUE.equals(paraMap.get("include_dr"))) {
            appendWithRef(sql, "perm_roledatarule", roleIds, "datarule");
        }
        return sql;
    }

    // The business roles with their entries and their user and user-group bindings.
    public static StringBuilder generateBizRolesSql(Set<Long> bizRoleIds) {
        StringBuilder sql = new StringBuilder();
        Set<String> none = Collections.emptySet();
        List<Object> ids = ids(append(sql, "perm_bizrole", "id", bizRoleIds, none));
        append(sql, "perm_userbizrole", "bizrole", ids, none);
        append(sql, "perm_usrgrpbizrole", "bizrole", ids, none);
        return sql;
    }

    // Writes the script's statements into files under exportPath, at most threshold statements a file (all in one
    // file when threshold is not positive), and returns the files' absolute paths.
    public static List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold) {
        List<String> statements = statements(sbSql.toString());
        int size = threshold > 0 ? threshold : Math.max(1, statements.size());
        String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        List<String> files = new ArrayList<>();
        try {
            Path dir = Files.createDirectories(Paths.get(exportPath));
            for (int from = 0; from < statements.size(); from += size) {
                Path file = dir.resolve("permdata_" + stamp + "_" + (from / size + 1) + ".sql");
                StringBuilder text = new StringBuilder();
                statements.subList(from, Math.min(from + size, statements.size())).forEach(s -> text.append(s).append(";\n"));
                Files.write(file, text.toString().getBytes(StandardCharsets.UTF_8));
                files.add(file.toAbsolutePath().toString());
            }
        } catch (IOException | InvalidPathException e) {
            throw new KDBizException(ResManager.loadKDString("导出权限数据文件失败：%s", "PermDataMigrationUtils_0", "bos-mservice-permission", e.getMessage()));
        }
        return files;
    }

    // Runs the statements of the files, in one transaction: false (and nothing changed) when a file cannot be read
    // or a statement fails.
    public static boolean importDataBySqlFile(List<String> fileUrlList) {
        try (TXHandle tx = TX.required()) {
            try {
                for (String url : fileUrlList) {
                    for (String statement : statements(new String(Files.readAllBytes(Paths.get(url)), StandardCharsets.UTF_8))) {
                        DB.execute(DBRoute.permission, statement, null);
                    }
                }
            } catch (IOException | RuntimeException e) {
                tx.markRollback();
                logger.warn("importDataBySqlFile failed", e);
                return false;
            }
        }
        CacheMrg.clearAllCache();
        return true;
    }

    // The link rows of the roles and, after them, the rows their reference field names.
    private static void appendWithRef(StringBuilder sql, String entity, List<Object> roleIds, String refField) {
        Set<String> none = Collections.emptySet();
        List<Map<String, Object>> rows = append(sql, entity, "role", roleIds, none);
        Set<Object> refIds = new LinkedHashSet<>();
        String column = column(Metadata.entity(entity), refField);
        rows.forEach(row -> refIds.add(row.get(column)));
        refIds.remove(null);
        append(sql, type(Metadata.entity(entity), refField), "id", refIds, none);
    }

    // Appends the rows of the entity whose field is one of values, then their entry and sub-entry rows; returns
    // the header rows (column -> value).
    private static List<Map<String, Object>> append(StringBuilder sql, String entity, String field, Collection<?> values, Set<String> omit) {
        JSONObject decl = Metadata.entity(entity);
        if (decl == null) {
            throw new KDBizException(ResManager.loadKDString("实体%s未定义。", "PermDataMigrationUtils_1", "bos-mservice-permission", entity));
        }
        String table = decl.getString("table") != null ? decl.getString("table").toLowerCase() : "t_" + entity;
        List<Map<String, Object>> rows = rows(sql, table, "id".equals(field) ? "fid" : column(decl, field), values, "fid", omit);
        appendEntries(sql, decl, table, ids(rows), 1, omit);
        return rows;
    }

    private static void appendEntries(StringBuilder sql, JSONObject decl, String table, List<Object> parentIds, int level, Set<String> omit) {
        JSONObject entries = decl.getJSONObject("entries");
        for (String key : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            JSONObject entry = entries.getJSONObject(key);
            String entryTable = entry.getString("table") != null ? entry.getString("table").toLowerCase() : table + "_" + key;
            String keyColumn = level == 1 ? "fentryid" : "fdetailid";
            List<Map<String, Object>> rows = rows(sql, entryTable, level == 1 ? "fid" : "fentryid", parentIds, keyColumn, omit);
            List<Object> keys = new ArrayList<>();
            rows.forEach(row -> keys.add(row.get(keyColumn)));
            appendEntries(sql, entry, entryTable, keys, level + 1, omit);
        }
    }

    private static List<Map<String, Object>> rows(StringBuilder sql, String table, String column, Collection<?> values, String keyColumn, Set<String> omit) {
        Set<Object> distinct = values == null ? Collections.emptySet() : new LinkedHashSet<>(values);
        if (distinct.isEmpty()) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> rows = AppendPermItemAuthUpgradeUtil.rows("select * from " + table + " where " + column + " in ("
                + String.join(", ", Collections.nCopies(distinct.size(), "?")) + ") order by " + keyColumn, new ArrayList<>(distinct));
        for (Map<String, Object> row : rows) {
            StringJoiner columns = new StringJoiner(", ");
            StringJoiner literals = new StringJoiner(", ");
            row.forEach((name, value) -> {
                if (!omit.contains(name)) {
                    columns.add(name);
                    literals.add(literal(value));
                }
            });
            sql.append("insert into ").append(table).append(" (").append(columns).append(") values (").append(literals).append(");\n");
        }
        return rows;
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        if (value instanceof Date) {
            return "timestamp '" + new Timestamp(((Date) value).getTime()) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    // The statements of a script: split at each ';' outside a quoted literal, blank ones left out.
    private static List<String> statements(String script) {
        List<String> statements = new ArrayList<>();
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i <= script.length(); i++) {
            char c = i < script.length() ? script.charAt(i) : ';';
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == ';' && !quoted) {
                String statement = script.substring(from, Math.min(i, script.length())).trim();
                if (!statement.isEmpty()) {
                    statements.add(statement);
                }
                from = i + 1;
            }
        }
        return statements;
    }

    private static List<Object> ids(List<Map<String, Object>> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(row.get("fid")));
        return ids;
    }

    private static String column(JSONObject decl, String field) {
        Object spec = decl.getJSONObject("fields").get(field);
        String column = spec instanceof JSONObject ? ((JSONObject) spec).getString("column") : null;
        return column != null ? column.toLowerCase() : "f" + field.toLowerCase() + (KINDS.contains(type(decl, field)) ? "" : "id");
    }

    private static String type(JSONObject decl, String field) {
        Object spec = decl.getJSONObject("fields").get(field);
        return spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
    }
}
