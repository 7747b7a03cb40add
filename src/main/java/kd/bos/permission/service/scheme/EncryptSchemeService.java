package kd.bos.permission.service.scheme;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;

// Encryption and decryption of business data with an encryption scheme; registered by name.
public interface EncryptSchemeService {

    JSONObject decrypt(long schemeId, String bizData);

    JSONObject encrypt(long schemeId, String bizData);

    SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>> bizData, boolean encrypt);
}
