/*
 * Keeps perm_encryptscheme rows and uses their keys. A new scheme is accepted only for an
 * algorithm and key length that getSupportAlgorithms proves on this JVM by generating a key and
 * round-tripping a probe value. The key is stored Base64-encoded. Signing picks one enabled scheme
 * through getEnabledScheme, rewraps its stored key bytes as an HmacSHA256 key and returns a JSON
 * result. Lookup and crypto failures come back as the JSON of fail rather than as exceptions.
 */
package kd.bos.permission.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// Encryption and signature schemes (perm_encryptscheme rows): the list, checks, signatures and new schemes.
// Values are encrypted as Base64(iv + ciphertext) with "<algorithm>/CBC/PKCS5Padding"; signatures are HmacSHA256
// with the scheme's key, over the text or over "k1=v1&k2=v2" of a map sorted by key.
public class SchemeUtil {

    private static final String ENTITY = "perm_encryptscheme";
    private static final String MAC = "HmacSHA256";
    /**
     * Candidate key lengths in bits tried for every algorithm; only the ones that pass the probe
     * are reported.
     */
    private static final int[] KEY_LENGTHS = { 56, 64, 112, 128, 168, 192, 256 };

    public static List<DynamicObject> getSchemes() {
        // No filter, so disabled schemes are listed too; the key column is not among the selected
        // fields.
        return QueryServiceHelper.query(ENTITY, "id,number,name,algorithm,keylength,enable,tenant,account", null);
    }

    public static boolean checkSchemeEnable(long schemeId) {
        // The scheme must exist and have enable equal to "1"; an unknown id gives false, not an
        // error.
        return QueryServiceHelper.exists(ENTITY, new QFilter[] { new QFilter("id", "=", schemeId), new QFilter("enable", "=", "1") });
    }

    public static JSONObject generateSignature(String data, long schemeId) {
        return sign(data, new QFilter("id", "=", schemeId));
    }

    public static JSONObject generateSignature(String data, String schemeNumber) {
        return sign(data, new QFilter("number", "=", schemeNumber));
    }

    public static JSONObject generateSignature(String data, String tenantId, String accountId) {
        // Tenant and account must both match; when several rows match, getEnabledScheme takes the
        // first enabled one by number.
        return sign(data, new QFilter("tenant", "=", tenantId).and("account", "=", accountId));
    }

    public static JSONObject generateSignature(Map<String, String> data, long schemeId) {
        // The map overloads sign the sorted join, so the same map always gives the same text; for
        // example {b=2, a=1} becomes "a=1&b=2".
        return generateSignature(join(data), schemeId);
    }

    public static JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
        return generateSignature(join(data), schemeNumber);
    }

    public static JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
        return generateSignature(join(data), tenantId, accountId);
    }

    // Validates the algorithm and key length against getSupportAlgorithms, makes the key and saves an enabled
    // scheme of the current tenant and account.
    public static long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
        // Strings of spaces only are refused like null ones.
        if (schemeNumber == null || schemeNumber.trim().isEmpty() || schemeName == null || schemeName.trim().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("方案编码和名称不能为空。", "SchemeUtil_0", "bos-mservice-permission"));
        }
        // The number must be unique across all schemes, whatever their tenant or account.
        if (QueryServiceHelper.exists(ENTITY, new QFilter[] { new QFilter("number", "=", schemeNumber) })) {
            throw new KDBizException(ResManager.loadKDString("方案编码%s已存在。", "SchemeUtil_1", "bos-mservice-permission", schemeNumber));
        }
        // The upper-cased name is used both for the lookup and for the stored algorithm.
        String alg = algorithm == null ? "" : algorithm.toUpperCase();
        List<Integer> lengths = getSupportAlgorithms().get(alg);
        // The length must be one to four digits after trimming, so " 128 " becomes 128. Null,
        // "abc", "-1" or "12345" become null, which no supported list contains, so the check below
        // refuses them.
        Integer keyLength = length != null && length.trim().matches("\\d{1,4}") ? Integer.valueOf(length.trim()) : null;
        // getSupportAlgorithms generates and tests keys for every algorithm and length on each
        // call, so this check repeats that work each time a scheme is added.
        if (lengths == null || !lengths.contains(keyLength)) {
            throw new KDBizException(ResManager.loadKDString("不支持的算法或密钥长度：%s %s。", "SchemeUtil_2", "bos-mservice-permission", algorithm, length));
        }
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        scheme.set("number", schemeNumber);
        scheme.set("name", schemeName);
        scheme.set("algorithm", alg);
        scheme.set("keylength", keyLength);
        // A fresh key is made here; getKey later decodes these Base64 bytes back into the key.
        scheme.set("key", Base64.getEncoder().encodeToString(newKey(alg, keyLength).getEncoded()));
        scheme.set("enable", Boolean.TRUE);
        RequestContext ctx = RequestContext.get();
        // Without a request context, the scheme is saved with null tenant and account.
        scheme.set("tenant", ctx == null ? null : ctx.getTenantId());
        scheme.set("account", ctx == null ? null : ctx.getAccountId());
        SaveServiceHelper.save(new DynamicObject[] { scheme });
        return scheme.getLong("id");
    }

    // The cipher algorithms of this JVM (names as javax.crypto lists them) with the key lengths for which a key can be
    // made and a value encrypts and decrypts back.
    public static Map<String, List<Integer>> getSupportAlgorithms() {
        // Only names offered both as a KeyGenerator and as a Cipher are kept. The TreeSet sorts
        // them, and the LinkedHashMap keeps that alphabetical order in the result.
        TreeSet<String> names = new TreeSet<>(Security.getAlgorithms("KeyGenerator"));
        names.retainAll(Security.getAlgorithms("Cipher"));
        Map<String, List<Integer>> result = new LinkedHashMap<>();
        for (String name : names) {
            List<Integer> lengths = new ArrayList<>();
            for (int length : KEY_LENGTHS) {
                try {
                    SecretKey key = newKey(name, length);
                    // Encrypts "probe" and decrypts it again; only an exact round trip counts. A
                    // length the generator rejects, or an algorithm without CBC, throws and is
                    // skipped by the catch.
                    if ("probe".equals(crypt(name, key, crypt(name, key, "probe", true), false))) {
                        lengths.add(length);
                    }
                } catch (GeneralSecurityException | RuntimeException e) {
                    // not supported with this length
                }
            }
            // Algorithms with no working length are left out, so every listed entry has at least
            // one length.
            if (!lengths.isEmpty()) {
                result.put(name, lengths);
            }
        }
        return result;
    }

    // The first enabled scheme (by number) the filter selects; refused with a message when none is known or enabled.
    public static DynamicObject getEnabledScheme(QFilter filter) {
        DynamicObject[] schemes = BusinessDataServiceHelper.load(ENTITY, "id,number,algorithm,key,enable", new QFilter[] { filter });
        // Sorting by number makes the choice stable; String.valueOf sorts a missing number as
        // "null".
        Arrays.sort(schemes, Comparator.comparing(s -> String.valueOf(s.getString("number"))));
        if (schemes.length == 0) {
            throw new KDBizException(ResManager.loadKDString("加密方案不存在。", "SchemeUtil_3", "bos-mservice-permission"));
        }
        for (DynamicObject scheme : schemes) {
            if (scheme.getBoolean("enable")) {
                return scheme;
            }
        }
        // Every matching scheme is disabled; the message names the first of them by number.
        throw new KDBizException(ResManager.loadKDString("加密方案%s已禁用。", "SchemeUtil_4", "bos-mservice-permission", schemes[0].getString("number")));
    }

    public static SecretKey getKey(DynamicObject scheme) {
        // The bytes are wrapped under the scheme's own algorithm name; sign rewraps the same bytes
        // for HmacSHA256.
        return new SecretKeySpec(Base64.getDecoder().decode(scheme.getString("key")), scheme.getString("algorithm"));
    }

    // Encrypts text to Base64(iv + ciphertext), or decrypts such a value back to the text.
    public static String crypt(String algorithm, SecretKey key, String data, boolean encrypt) throws GeneralSecurityException {
        // The mode and padding are fixed, so callers pass only the bare algorithm name.
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
        if (encrypt) {
            // Init without an IV lets the cipher make one, which is read back and written before
            // the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.getEncoder().encodeToString(out);
        }
        byte[] in = Base64.getDecoder().decode(data);
        // The first block-size bytes are the IV, matching the encrypt layout. With AES, for
        // example, a 32-byte input splits into a 16-byte IV and 16 bytes of ciphertext.
        int ivLength = cipher.getBlockSize();
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, ivLength));
        return new String(cipher.doFinal(in, ivLength, in.length - ivLength), StandardCharsets.UTF_8);
    }

    /**
     * Same shape as the failure result of sign: success false plus the message.
     */
    public static JSONObject fail(String message) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("message", message);
        return result;
    }

    private static SecretKey newKey(String algorithm, int length) {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(algorithm);
            generator.init(length);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            // The exception is unchecked, so getSupportAlgorithms' RuntimeException clause catches
            // it while probing.
            throw new KDBizException(e.getMessage());
        }
    }

    private static JSONObject sign(String data, QFilter filter) {
        try {
            // A missing or disabled scheme throws KDBizException here, which the catch below turns
            // into a failure JSON.
            DynamicObject scheme = getEnabledScheme(filter);
            Mac mac = Mac.getInstance(MAC);
            mac.init(new SecretKeySpec(getKey(scheme).getEncoded(), MAC));
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("schemeId", scheme.getPkValue());
            result.put("schemeNumber", scheme.getString("number"));
            result.put("algorithm", MAC);
            // The HMAC runs over the UTF-8 bytes of the text and is returned Base64-encoded.
            result.put("signature", Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
            return result;
        } catch (KDBizException | GeneralSecurityException e) {
            return fail(e.getMessage());
        }
    }

    private static String join(Map<String, String> data) {
        StringJoiner text = new StringJoiner("&");
        // The TreeMap orders keys naturally, so keys must be non-null; null values are written as
        // empty text, so {a=null} and {a=""} sign alike.
        new TreeMap<>(data).forEach((k, v) -> text.add(k + "=" + (v == null ? "" : v)));
        return text.toString();
    }
}
