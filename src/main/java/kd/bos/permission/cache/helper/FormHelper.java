/*
 * Answers form metadata questions. The app id and display name come from declared, which reads the
 * "forms" section and falls back to the entity declaration. The permission control type comes from
 * the entity type. For data rows, it builds a CheckDimObjParam holding the pk, a dimension-object
 * id and an org id. getPkCheckDimObjParamMap loads rows by pk with only the needed fields, passes
 * them through getDynCheckDimObjParamMap and re-keys the results by id.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.store.Metadata;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

// Form metadata: apps, names, permission control and check parameters. A form's "app" and "name" come from its
// "forms" entry, else from the declaration of its entity.
public class FormHelper {

    public static Map<String, String> getAppIdByFormNum(List<String> formNums) {
        Map<String, String> result = new HashMap<>(8);
        for (String formNum : formNums) {
            // Forms with no declared app, in either place, are left out of the map.
            String appId = declared(formNum, "app");
            if (StringUtils.isNotEmpty(appId)) {
                result.put(formNum, appId);
            }
        }
        return result;
    }

    public static Map<DynamicObject, CheckDimObjParam> getDynCheckDimObjParamMap(DynamicObject[] dynArr) {
        Map<DynamicObject, CheckDimObjParam> result = new HashMap<>(16);
        if (dynArr != null) {
            for (DynamicObject dyn : dynArr) {
                // The field keys are resolved from each row's own entity type, so the array may
                // mix entities.
                String entityNum = dyn.getDataEntityType().getName();
                // The second id is read from the field that getCheckPermOrg returns for argument
                // "2". Either id is null when its field key is empty or its value is not a number.
                result.put(dyn, new CheckDimObjParam(dyn.getPkValue(), orgId(dyn, PermCommonUtil.getCheckPermDimObjFieldKey(entityNum)),
                        orgId(dyn, PermCommonUtil.getCheckPermOrg(entityNum, "2"))));
            }
        }
        return result;
    }

    public static String getFormName(String entityNum) {
        // Falls back to the number itself when no name is declared.
        String name = declared(entityNum, "name");
        return StringUtils.isEmpty(name) ? entityNum : name;
    }

    // An entity without a "permission" block has an empty control type (no dimension, no function control).
    public static PermissionControlType getPermissionControlType(String entityNum) {
        // Resolves the number through PermCommonUtil.entityOf before reading the entity type from
        // EntityMetadataCache.
        return EntityMetadataCache.getDataEntityType(PermCommonUtil.entityOf(entityNum)).getPermissionControlType();
    }

    public static Map<Object, CheckDimObjParam> getPkCheckDimObjParamMap(String entNum, Set<Object> pkIdSet) {
        Map<Object, CheckDimObjParam> result = new HashMap<>(16);
        // A null or empty pk set returns an empty map without loading anything.
        if (pkIdSet == null || pkIdSet.isEmpty()) {
            return result;
        }
        String entityNum = PermCommonUtil.getEntityNumByFormNum(entNum);
        // Loads only id and the two check fields, with the form number first turned into its
        // entity number.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityNum, fields(entityNum),
                new QFilter[] { new QFilter("id", "in", new ArrayList<>(pkIdSet)) });
        for (CheckDimObjParam param : getDynCheckDimObjParamMap(rows).values()) {
            // Re-keys each param by its id, so the map is keyed by pk rather than by row object.
            result.put(param.getId(), param);
        }
        return result;
    }

    private static String fields(String entityNum) {
        // Builds the select list: for example, a dim field "org" and an empty org field give
        // "id,org".
        StringBuilder fields = new StringBuilder("id");
        for (String field : new String[] { PermCommonUtil.getCheckPermDimObjFieldKey(entityNum), PermCommonUtil.getCheckPermOrg(entityNum, "2") }) {
            if (StringUtils.isNotEmpty(field)) {
                fields.append(',').append(field);
            }
        }
        return fields.toString();
    }

    private static Long orgId(DynamicObject dyn, String field) {
        if (StringUtils.isEmpty(field)) {
            return null;
        }
        Object value = dyn.get(field);
        // A reference field holds a DynamicObject, and its pk is used; a plain numeric value is
        // used as it is.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    private static String declared(String formNum, String key) {
        JSONObject form = Metadata.section("forms").getJSONObject(formNum);
        String value = form == null ? null : form.getString(key);
        if (StringUtils.isEmpty(value)) {
            // With no form entry, formNum itself is looked up as an entity. Otherwise, the entity
            // named by the form's "entity" key is used.
            JSONObject entity = Metadata.entity(form == null ? formNum : form.getString("entity"));
            value = entity == null ? null : entity.getString(key);
        }
        return value;
    }
}
