// Stand-in for the platform's service factory: services registered in every services.properties on the classpath.
package kd.bos.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ServiceFactory {
    private static Properties registry;
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    public static <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(getService(serviceClass.getSimpleName()));
    }

    public static synchronized Object getService(String serviceName) {
        Object service = INSTANCES.get(serviceName);
        if (service == null) {
            String impl = registry().getProperty(serviceName);
            if (impl == null) {
                throw new IllegalStateException("no service registered under " + serviceName);
            }
            try {
                service = Class.forName(impl.trim()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create service " + serviceName + " (" + impl + ")", e);
            }
            INSTANCES.put(serviceName, service);
        }
        return service;
    }

    private static Properties registry() {
        if (registry == null) {
            Properties all = new Properties();
            try {
                Enumeration<URL> urls = ServiceFactory.class.getClassLoader().getResources("services.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        all.load(in);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            registry = all;
        }
        return registry;
    }
}
