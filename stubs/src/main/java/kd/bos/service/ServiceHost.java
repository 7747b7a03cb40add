// Stand-in for the platform's service host, its part of the start: loads a data file into a fresh store and sets
// the request context.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.store.EntityType;
import kd.bos.orm.store.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ServiceHost {

    // dataFile: a file path, or else a classpath resource. Its "metadata" is merged over the classpath declarations,
    // its "data" rows (by entity number, entries nested) are saved, its "context" becomes the request context.
    public static void start(String dataFile) {
        JSONObject file = JSON.parseObject(read(dataFile));
        Store.reset(file.getJSONObject("metadata"));
        JSONObject data = file.getJSONObject("data");
        for (String number : data == null ? List.<String>of() : data.keySet()) {
            List<DynamicObject> objs = new ArrayList<>();
            for (Object row : data.getJSONArray(number)) {
                objs.add(fill(new DynamicObject(EntityType.of(number)), (JSONObject) row));
            }
            SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
        }
        JSONObject context = file.getJSONObject("context");
        RequestContext requestContext = new RequestContext();
        if (context != null) {
            requestContext.setUserId(context.getString("userId") != null ? context.getString("userId") : requestContext.getUserId());
            requestContext.setAccountId(context.getString("accountId") != null ? context.getString("accountId") : "");
            requestContext.setTenantId(context.getString("tenantId") != null ? context.getString("tenantId") : "");
            requestContext.setLang(context.getString("lang") != null ? Lang.valueOf(context.getString("lang")) : requestContext.getLang());
        }
        RequestContext.set(requestContext);
        PermissionServiceHelper.clearAllCache();
    }

    private static DynamicObject fill(DynamicObject obj, JSONObject row) {
        EntityType type = (EntityType) obj.getDataEntityType();
        for (Map.Entry<String, Object> value : row.entrySet()) {
            EntityType entry = type.getEntries().get(value.getKey());
            if (entry == null) {
                obj.set(value.getKey(), value.getValue());
                continue;
            }
            for (Object entryRow : (JSONArray) value.getValue()) {
                obj.getDynamicObjectCollection(value.getKey()).add(fill(new DynamicObject(entry), (JSONObject) entryRow));
            }
        }
        return obj;
    }

    private static String read(String dataFile) {
        try {
            Path path = Path.of(dataFile);
            if (Files.exists(path)) {
                return Files.readString(path, StandardCharsets.UTF_8);
            }
            try (InputStream in = ServiceHost.class.getClassLoader().getResourceAsStream(dataFile)) {
                if (in == null) {
                    throw new IllegalArgumentException("no data file " + dataFile);
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
