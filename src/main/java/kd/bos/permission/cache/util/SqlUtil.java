package kd.bos.permission.cache.util;

// SQL batching helpers.
public class SqlUtil {

    // Number of batches of batchSize needed for total items (0 when there is nothing to do).
    public static int getBatchCount(int batchSize, int total) {
        if (total <= 0) {
            return 0;
        }
        if (batchSize <= 0) {
            return 1;
        }
        return (total + batchSize - 1) / batchSize;
    }
}
