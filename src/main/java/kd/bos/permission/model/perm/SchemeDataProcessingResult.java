package kd.bos.permission.model.perm;

// The outcome of encrypting or decrypting data with a scheme.
public class SchemeDataProcessingResult {

    public SchemeDataProcessingResult() {
    }
}
