/*
 * Stand-in for the platform's service dispatch: a registry of service objects by cloud, app and
 * service name, whose named public method is called with the params by reflection.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Map<String, Object> services = new ConcurrentHashMap<>();

    public static void register(String cloud, String app, String service, Object target) {
        services.put(cloud + "/" + app + "/" + service, target);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        return invokeService(cloud, app, service, method, params);
    }

    public static Object invokeService(String cloud, String app, String service, String method, Object... params) {
        Object target = services.get(cloud + "/" + app + "/" + service);
        int count = params == null ? 0 : params.length;
        for (Method m : target == null ? new Method[0] : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == count) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("no service " + cloud + "." + app + "." + service + "." + method);
    }
}
