// Stand-in for the platform's entity metadata cache: entity types and their bound permission items.
package kd.bos.entity;

import java.util.Set;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }

    public static Set<String> getPermissionItems(String entityNum) {
        throw new UnsupportedOperationException("not yet: metadata");
    }
}
