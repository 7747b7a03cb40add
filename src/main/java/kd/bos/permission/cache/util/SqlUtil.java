package kd.bos.permission.cache.util;

// SQL batching helpers.
public class SqlUtil {

    // Number of batches of batchSize needed for total items.
    public static int getBatchCount(int batchSize, int total) {
        return (total + batchSize - 1) / batchSize;
    }
}
