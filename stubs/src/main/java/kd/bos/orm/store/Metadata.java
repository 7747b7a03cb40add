// Stand-in for the platform's metadata: the merged entity, form and app declarations of every kd-metadata.json.
package kd.bos.orm.store;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Metadata {

    private static JSONObject root;

    private Metadata() {
    }

    public static synchronized JSONObject section(String name) {
        if (root == null) {
            reset(null);
        }
        JSONObject section = root.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    public static JSONObject entity(String number) {
        return section("entities").getJSONObject(number);
    }

    // Reloads every kd-metadata.json on the classpath and merges the given declarations (a data file's metadata) on top.
    public static synchronized void reset(JSONObject extra) {
        JSONObject merged = new JSONObject();
        try {
            // the platform's file may be copied to platform/ so that it does not overwrite the project's
            for (String name : new String[] { "platform/kd-metadata.json", "kd-metadata.json" }) {
                Enumeration<URL> urls = Metadata.class.getClassLoader().getResources(name);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        merge(merged, JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        merge(merged, extra);
        root = merged;
        EntityType.clear();
    }

    private static void merge(JSONObject into, JSONObject from) {
        if (from == null) {
            return;
        }
        for (String key : from.keySet()) {
            JSONObject section = into.getJSONObject(key);
            if (section == null) {
                section = new JSONObject();
                into.put(key, section);
            }
            section.putAll(from.getJSONObject(key));
        }
    }
}
