package kd.bos.permission.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

// Permission data migration: builds the SQL scripts and exports and imports them as files.
public class PermDataMigrationUtils {

    public static StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser, boolean containExUserGrp, boolean containExRole) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static boolean importDataBySqlFile(List<String> fileUrlList) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static StringBuilder generateComRolesSql(Map<String, Object> paraMap) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static StringBuilder generateBizRolesSql(Set<Long> bizRoleIds) {
        throw new UnsupportedOperationException("not yet: schemes");
    }
}
