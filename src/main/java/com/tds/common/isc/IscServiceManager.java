/*
 * Registered classes live in one static map keyed by their @IscService value, shared by all
 * threads. service() and method() only record names. The map lookup and the search for the
 * annotated method happen on each Call.call, so a Call created before its service registers works
 * once the service is registered.
 */
package com.tds.common.isc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Inter-module calls: a module registers its @IscService class, and others call its static
 * @IscMethod methods by service and method name, without a compile-time dependency.
 */
public class IscServiceManager {
    private static final Map<String, Class<?>> SERVICES = new ConcurrentHashMap<>();

    /**
     * Registering the same class again changes nothing.
     */
    public static void register(Class<?> serviceClass) {
        IscService service = serviceClass.getAnnotation(IscService.class);
        if (service == null) {
            throw new IllegalArgumentException(serviceClass.getName() + " has no @IscService");
        }
        SERVICES.put(service.value(), serviceClass);
    }

    /**
     * Takes the name of a service class, and answers whether that class is registered.
     */
    public static boolean hasService(String className) {
        // Linear scan that compares fully qualified class names, because the map is keyed by
        // service value, not by class name.
        for (Class<?> serviceClass : SERVICES.values()) {
            if (serviceClass.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static Service service(String name) {
        return new Service(name);
    }

    public static class Service {
        private final String name;

        Service(String name) {
            this.name = name;
        }

        public Call method(String methodName) {
            return new Call(name, methodName);
        }
    }

    public static class Call {
        private final String serviceName;
        private final String methodName;

        Call(String serviceName, String methodName) {
            this.serviceName = serviceName;
            this.methodName = methodName;
        }

        public Object call(Object... args) throws IscException {
            Class<?> serviceClass = SERVICES.get(serviceName);
            if (serviceClass == null) {
                throw new IscException("no service " + serviceName, null);
            }
            // Only methods declared on the class itself are searched, not inherited ones; the
            // first whose @IscMethod value matches is invoked, and getDeclaredMethods gives no
            // fixed order when two methods share a value.
            for (Method method : serviceClass.getDeclaredMethods()) {
                IscMethod iscMethod = method.getAnnotation(IscMethod.class);
                if (iscMethod != null && iscMethod.value().equals(methodName)) {
                    try {
                        // Lets non-public annotated methods be called too.
                        method.setAccessible(true);
                        // The null receiver calls the method as static; args must fit its
                        // parameters, or the IllegalArgumentException is wrapped below.
                        return method.invoke(null, args);
                    } catch (InvocationTargetException e) {
                        // Uses the exception thrown by the target method itself as the cause, not
                        // the reflective wrapper around it.
                        throw new IscException(serviceName + "." + methodName + " failed", e.getCause());
                    } catch (IllegalAccessException | IllegalArgumentException e) {
                        throw new IscException(serviceName + "." + methodName + " failed", e);
                    }
                }
            }
            throw new IscException("no method " + serviceName + "." + methodName, null);
        }
    }
}
