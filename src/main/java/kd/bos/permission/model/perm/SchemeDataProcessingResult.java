package kd.bos.permission.model.perm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.privacy.model.PrivacyDataModel;

// The outcome of encrypting or decrypting data grouped by scheme: the processed values of each scheme that succeeded,
// and a message for each scheme that was refused or failed.
public class SchemeDataProcessingResult {

    private final Map<String, List<PrivacyDataModel>> data = new LinkedHashMap<>();
    private final Map<String, String> errors = new LinkedHashMap<>();

    public SchemeDataProcessingResult() {
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public Map<String, List<PrivacyDataModel>> getData() {
        return data;
    }

    public Map<String, String> getErrors() {
        return errors;
    }
}
