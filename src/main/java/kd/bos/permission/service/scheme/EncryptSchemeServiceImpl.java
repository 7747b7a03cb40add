package kd.bos.permission.service.scheme;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;

// The EncryptSchemeService registered in services.properties.
public class EncryptSchemeServiceImpl implements EncryptSchemeService {

    public EncryptSchemeServiceImpl() {
    }

    @Override
    public JSONObject decrypt(long schemeId, String bizData) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    @Override
    public JSONObject encrypt(long schemeId, String bizData) {
        throw new UnsupportedOperationException("not yet: schemes");
    }

    @Override
    public SchemeDataProcessingResult dataProcessing(Map<String, List<PrivacyDataModel>> bizData, boolean encrypt) {
        throw new UnsupportedOperationException("not yet: schemes");
    }
}
