// Stand-in for the platform's entity metadata cache: entity types and their bound permission items, read from the declarations.
package kd.bos.entity;

import java.util.LinkedHashSet;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.orm.store.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityNum) {
        JSONObject decl = Metadata.entity(entityNum);
        if (decl == null) {
            throw new KDBizException("entity not declared: " + entityNum);
        }
        return new MainEntityType(entityNum, decl);
    }

    // Ids of the items bound to the entity; an undeclared entity or one without "permItems" has none.
    public static Set<String> getPermissionItems(String entityNum) {
        JSONObject decl = Metadata.entity(entityNum);
        JSONObject perm = decl == null ? null : decl.getJSONObject("permission");
        JSONArray items = perm == null ? null : perm.getJSONArray("permItems");
        Set<String> result = new LinkedHashSet<>();
        if (items != null) {
            items.forEach(item -> result.add(String.valueOf(item)));
        }
        return result;
    }
}
