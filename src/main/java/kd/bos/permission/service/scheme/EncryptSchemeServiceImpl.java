/*
 * Encrypts and decrypts strings with an enabled scheme's algorithm and key through SchemeUtil.
 * Single values go through process, which turns a KDBizException into a failure response. Batches
 * go through dataProcessing, which handles each scheme id on its own. crypt does the
 * transformation for both paths and turns crypto and argument errors into KDBizException.
 */
package kd.bos.permission.service.scheme;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.util.SchemeUtil;

// The EncryptSchemeService registered in services.properties. Single values answer
// {"success", "schemeId", "algorithm", "data"} or {"success": false, "message"}; batches are keyed by scheme id.
public class EncryptSchemeServiceImpl implements EncryptSchemeService {

    @Override
    public JSONObject decrypt(long schemeId, String bizData) {
        return process(schemeId, bizData, false);
    }

    @Override
    public JSONObject encrypt(long schemeId, String bizData) {
        return process(schemeId, bizData, true);
    }

    @Override
    public SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>> bizData, boolean encrypt) {
        SchemeDataProcessingResult result = new SchemeDataProcessingResult();
        // A failing scheme id records its message under that id in errors and gets no data entry,
        // even if some of its values were already processed; the other groups still run.
        for (Map.Entry<String, List<PrivacyDataModel>> group : bizData.entrySet()) {
            try {
                DynamicObject scheme = scheme(group.getKey());
                List<PrivacyDataModel> values = new ArrayList<>();
                for (PrivacyDataModel value : group.getValue()) {
                    // Each value keeps its id; null data stays null.
                    values.add(new PrivacyDataModel(value.getId(), crypt(scheme, value.getData(), encrypt)));
                }
                result.getData().put(group.getKey(), values);
            } catch (KDBizException e) {
                result.getErrors().put(group.getKey(), e.getMessage());
            }
        }
        return result;
    }

    private static DynamicObject scheme(String schemeId) {
        // A limit of 18 digits keeps Long.valueOf in range, since 999999999999999999 is below
        // Long.MAX_VALUE; any other key, including a non-numeric one, is reported as a missing
        // scheme.
        if (schemeId == null || !schemeId.matches("\\d{1,18}")) {
            throw new KDBizException(ResManager.loadKDString("加密方案不存在。", "SchemeUtil_3", "bos-mservice-permission"));
        }
        return SchemeUtil.getEnabledScheme(new QFilter("id", "=", Long.valueOf(schemeId)));
    }

    private static JSONObject process(long schemeId, String bizData, boolean encrypt) {
        try {
            DynamicObject scheme = SchemeUtil.getEnabledScheme(new QFilter("id", "=", schemeId));
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("schemeId", schemeId);
            result.put("algorithm", scheme.getString("algorithm"));
            result.put("data", crypt(scheme, bizData, encrypt));
            return result;
        } catch (KDBizException e) {
            // Only a KDBizException thrown in this block becomes a failure response; other
            // exceptions reach the caller.
            return SchemeUtil.fail(e.getMessage());
        }
    }

    private static String crypt(DynamicObject scheme, String data, boolean encrypt) {
        // Null data returns null without reading the scheme's key.
        if (data == null) {
            return null;
        }
        try {
            return SchemeUtil.crypt(scheme.getString("algorithm"), SchemeUtil.getKey(scheme), data, encrypt);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KDBizException(encrypt ? ResManager.loadKDString("加密失败：%s", "EncryptSchemeServiceImpl_0", "bos-mservice-permission", e.getMessage())
                    : ResManager.loadKDString("解密失败：%s", "EncryptSchemeServiceImpl_1", "bos-mservice-permission", e.getMessage()));
        }
    }
}
