/*
 * Tests encryption schemes, signatures, SQL export and import of role data, and permission
 * upgrades, each against a store started fresh from the scheme fixture. Scheme 61, numbered S1, is
 * usable, while scheme 62, numbered S2, is refused. The import and upgrade tests expect a failure
 * to leave the store as it was, so the service must undo every earlier file or row when a later
 * one fails.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.model.perm.req.upgrade.PermUpgradePreProcessFile;
import kd.bos.service.ServiceFactory;
import kd.bos.service.ServiceHost;

class SchemeMigrationTest {

    private static final String DIR = "src/test/resources/scheme/";
    private static final String VIEW = "47150e89000000ac", NEW = "47156aff000000ac", MODIFY = "4715a0df000000ac";
    /**
     * The tables the export covers and the round-trip test empties; snapshot reads them in this
     * order.
     */
    private static final String[] TABLES = { "t_perm_role", "t_perm_roleperm", "t_perm_userrole", "t_perm_usrgrprole",
            "t_perm_datarule", "t_perm_roledatarule", "t_perm_fieldscheme", "t_perm_fieldschemedetail", "t_perm_rolefieldscheme",
            "t_perm_bizrole", "t_perm_bizroleperm", "t_perm_bizroleorg", "t_perm_bizrolecomrole", "t_perm_userbizrole",
            "t_perm_usrgrpbizrole", "t_perm_operationrule", "t_perm_operationruleobj", "t_perm_director" };

    private PermissionService service;

    @BeforeEach
    void start() {
        ServiceHost.start(DIR + "data.json");
        service = ServiceFactory.getService(PermissionService.class);
    }

    @Test
    void encryptDecryptSignAndSchemes() throws Exception {
        // AES must offer 128, 192 and 256-bit keys. A new 256-bit scheme is enabled at once, and
        // its number S3 shows up in getSchemes.
        assertTrue(service.getSupportAlgorithms().get("AES").containsAll(List.of(128, 192, 256)));
        long id = service.addNewScheme("S3", "Three", "AES", "256");
        assertTrue(service.checkSchemeEnable(id));
        assertFalse(service.checkSchemeEnable(62L));
        assertTrue(service.getSchemes().stream().anyMatch(s -> "S3".equals(s.getString("number"))));
        // The round trip must keep non-ASCII text and the semicolon, and the stored form must
        // differ from the input.
        JSONObject enc = service.encryptData(id, "秘密;1");
        assertNotEquals("秘密;1", enc.getString("data"));
        assertEquals("秘密;1", service.decryptData(id, enc.getString("data")).getString("data"));
        // Batch input is keyed by scheme id as a string. List order is kept, so after encrypt and
        // decrypt, index 1 is still id 2 with data b.
        Map<String, List<PrivacyDataModel>> batch = new LinkedHashMap<>();
        batch.put(String.valueOf(id), List.of(new PrivacyDataModel(1, "a"), new PrivacyDataModel(2, "b")));
        SchemeDataProcessingResult encrypted = service.encryptData(batch);
        SchemeDataProcessingResult decrypted = service.decryptData(encrypted.getData());
        assertTrue(decrypted.isSuccess());
        assertEquals("b", decrypted.getData().get(String.valueOf(id)).get(1).getData());
        assertEquals(2, decrypted.getData().get(String.valueOf(id)).get(1).getId());

        // The expected value is the Base64 of HMAC-SHA256 over a=1&b=2 with a fixed key. Every
        // overload, whether given a scheme id, a number, or a tenant and account, must resolve to
        // S1 and produce this value.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode("AAECAwQFBgcICQoLDA0ODw=="), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal("a=1&b=2".getBytes(StandardCharsets.UTF_8)));
        // The map is filled with b before a, yet it must sign the same as a=1&b=2, so the map
        // overloads sort the keys and join them as key=value pairs with &.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("b", "2");
        map.put("a", "1");
        for (JSONObject sig : List.of(service.generateSignature("a=1&b=2", 61L), service.generateSignature("a=1&b=2", "S1"),
                service.generateSignature("a=1&b=2", "tenant", "acct"), service.generateSignature(map, 61L),
                service.generateSignature(map, "S1"), service.generateSignature(map, "tenant", "acct"))) {
            assertEquals(expected, sig.getString("signature"));
            assertEquals("S1", sig.getString("schemeNumber"));
            assertEquals("HmacSHA256", sig.getString("algorithm"));
        }
    }

    /**
     * Refusals come back as results, not exceptions. Scheme 62 will not encrypt, id 999 is
     * reported as not existing, S2 will not sign, and scheme 61 reports failure on this fixed
     * input.
     */
    @Test
    void refusedSchemes() {
        assertFalse(service.encryptData(62L, "x").getBooleanValue("success"));
        assertTrue(service.decryptData(999L, "x").getString("message").contains("不存在"));
        assertFalse(service.generateSignature("x", "S2").getBooleanValue("success"));
        assertFalse(service.decryptData(61L, "bm90IGVuY3J5cHRlZA==").getBooleanValue("success"));
        // A batch with one good and one refused scheme gives a partial result: success is false,
        // only 61 has data, and the error for 62 names S2.
        Map<String, List<PrivacyDataModel>> batch = new LinkedHashMap<>();
        batch.put("61", List.of(new PrivacyDataModel(1, "a")));
        batch.put("62", List.of(new PrivacyDataModel(2, "b")));
        SchemeDataProcessingResult result = service.encryptData(batch);
        assertFalse(result.isSuccess());
        assertEquals(Set.of("61"), result.getData().keySet());
        assertTrue(result.getErrors().get("62").contains("S2"));
        // A 100-bit AES key and a duplicate number S1 both throw KDBizException instead of
        // returning.
        assertThrows(KDBizException.class, () -> service.addNewScheme("S4", "Four", "AES", "100"));
        assertThrows(KDBizException.class, () -> service.addNewScheme("S1", "Dup", "AES", "128"));
    }

    /**
     * Exports roles r1 and r2, business role 90 and operation rule 300 to files, empties every
     * table in TABLES, imports the files, and expects snapshot to match row for row.
     */
    @Test
    void exportDeleteImportGivesRowsBack(@TempDir Path dir) {
        String before = snapshot();
        StringBuilder sql = service.generateComRolesSql(Set.of("r1", "r2")).append(service.generateBizRolesSql(Set.of(90L)))
                .append(service.generateOpRulesSql(Set.of("300"), true, true, true, true));
        // With 5 passed, five file paths come back.
        List<String> files = service.exportDataBySqlFile(sql, dir.toString(), 5);
        assertEquals(5, files.size());
        for (String table : TABLES) {
            DB.execute(DBRoute.permission, "delete from " + table, null);
        }
        assertTrue(service.importDataBySqlFile(files));
        assertEquals(before, snapshot());
        // Turning off the first flag drops the fobjenabled column from the operation-rule SQL, and
        // turning off the second drops t_perm_director.
        assertFalse(service.generateOpRulesSql(Set.of("300"), false, true, true, true).toString().contains("fobjenabled"));
        assertFalse(service.generateOpRulesSql(Set.of("300"), true, false, true, true).toString().contains("t_perm_director"));
    }

    /**
     * The first file deletes every director and the second inserts into a table that does not
     * exist. The director count staying at 1 shows the first file's delete was undone. A path to a
     * missing file also gives false.
     */
    @Test
    void failedImportChangesNothing(@TempDir Path dir) throws Exception {
        Path good = Files.writeString(dir.resolve("a.sql"), "delete from t_perm_director;\n");
        Path bad = Files.writeString(dir.resolve("b.sql"), "insert into t_perm_nothing (fid) values (1);\n");
        assertFalse(service.importDataBySqlFile(List.of(good.toString(), bad.toString())));
        assertFalse(service.importDataBySqlFile(List.of(dir.resolve("missing.sql").toString())));
        int directors = DB.query(DBRoute.permission, "select count(1) from t_perm_director", null, rs -> rs.next() ? rs.getInt(1) : 0);
        assertEquals(1, directors);
    }

    /**
     * Users 2, 3 and 4 gain MODIFY on bd_b in app1 from the upgrade file, and user 5 does not.
     */
    @Test
    void upgradeGrantsNewWhereOldIsHeld() {
        for (long user : new long[] { 2, 3, 4 }) {
            assertFalse(service.hasSpecificPerm(user, "app1", "bd_b", MODIFY));
        }
        PermResult result = service.upgradePreProcess(List.of(new PermUpgradePreProcessFile("appendPermItemAuthUpgrade", DIR + "upgrade.json")));
        assertTrue(result.isOk());
        for (long user : new long[] { 2, 3, 4 }) {
            assertTrue(service.hasSpecificPerm(user, "app1", "bd_b", MODIFY), "user " + user);
        }
        assertFalse(service.hasSpecificPerm(5L, "app1", "bd_b", MODIFY));

        // appendPermItemAuthByAppUpgrade takes rows of app, entity and item.
        // appendPermByAppEntNumMapUpgrade takes rows of app, source entity and target entity,
        // after which user 2 also holds MODIFY on bd_a.
        StringBuilder info = new StringBuilder();
        assertTrue(service.appendPermItemAuthByAppUpgrade(rows(new Object[] { "a1", "bd_a", NEW }), info).isOk());
        assertTrue(service.hasSpecificPerm(3L, "app1", "bd_a", NEW));
        assertTrue(service.appendPermByAppEntNumMapUpgrade(rows(new Object[] { "app1", "bd_b", "bd_a" }), info).isOk());
        assertTrue(service.hasSpecificPerm(2L, "app1", "bd_a", MODIFY));
        // Rows here are entity, item, entity, item; at this point getData reports 0 for this row.
        assertEquals(0, service.appendPermItemAuthUpgrade(rows(new Object[] { "bd_a", VIEW, "bd_b", MODIFY }), info).getData());
    }

    /**
     * A short second row fails the whole call and writes a message to info. A bad second file or
     * an unknown method name fails upgradePreProcess. User 2 still lacks MODIFY on bd_b
     * afterwards, so nothing from the good first row or file was kept.
     */
    @Test
    void failedUpgradeChangesNothing() {
        StringBuilder info = new StringBuilder();
        assertFalse(service.appendPermItemAuthUpgrade(rows(new Object[] { "bd_a", VIEW, "bd_b", MODIFY }, new Object[] { "bd_a", VIEW }), info).isOk());
        assertTrue(info.length() > 0);
        assertFalse(service.upgradePreProcess(List.of(new PermUpgradePreProcessFile("appendPermItemAuthUpgrade", DIR + "upgrade.json"),
                new PermUpgradePreProcessFile("appendPermItemAuthUpgrade", DIR + "badrow.json"))).isOk());
        assertFalse(service.upgradePreProcess(List.of(new PermUpgradePreProcessFile("nothing", DIR + "upgrade.json"))).isOk());
        assertFalse(service.hasSpecificPerm(2L, "app1", "bd_b", MODIFY));
    }

    /**
     * Returns a modifiable list, unlike List.of, for the upgrade methods that take row lists.
     */
    private static List<Object[]> rows(Object[]... rows) {
        return new ArrayList<>(List.of(rows));
    }

    /**
     * Builds one string from every row of each table in TABLES. Rows are ordered by the first
     * column so that two snapshots of the same data compare equal.
     */
    private static String snapshot() {
        StringBuilder text = new StringBuilder();
        for (String table : TABLES) {
            List<List<Object>> rows = DB.query(DBRoute.permission, "select * from " + table + " order by 1", null, rs -> {
                List<List<Object>> list = new ArrayList<>();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getObject(i));
                    }
                    list.add(row);
                }
                return list;
            });
            text.append(table).append(rows);
        }
        return text.toString();
    }
}
