package kd.bos.permission.util;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

// Encryption and signature schemes: the list, checks, signatures and new schemes.
public class SchemeUtil {

    public static List<DynamicObject> getSchemes() {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static boolean checkSchemeEnable(long schemeId) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static JSONObject generateSignature(String data, long schemeId) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static JSONObject generateSignature(String data, String schemeNumber) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static JSONObject generateSignature(String data, String tenantId, String accountId) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static JSONObject generateSignature(Map<String, String> data, long schemeId) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    public static Map<String, List<Integer>> getSupportAlgorithms() {
        throw new UnsupportedOperationException("not yet: schemes");
    }
}
