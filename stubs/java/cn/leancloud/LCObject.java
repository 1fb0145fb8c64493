// Stand-in for the LeanCloud storage client: an object as a map of fields from the server.
package cn.leancloud;

import java.util.LinkedHashMap;
import java.util.Map;

public class LCObject {
    final Map<String, Object> serverData = new LinkedHashMap<>();

    public LCObject() {
    }

    public String getObjectId() {
        Object id = get("objectId");
        return id == null ? null : id.toString();
    }

    public Object get(String key) {
        return serverData.get(key);
    }

    public void put(String key, Object value) {
        serverData.put(key, value);
    }

    /** A query on the objects of clazz, kept at /1.1/classes/<simple class name>. */
    public static <T extends LCObject> LCQuery<T> getQuery(Class<T> clazz) {
        return new LCQuery<>("/classes/" + clazz.getSimpleName(), clazz);
    }

    /** A new clazz object, through its public no-arg constructor, holding these fields. */
    static <T extends LCObject> T create(Class<T> clazz, Map<String, Object> fields) {
        try {
            T object = clazz.getConstructor().newInstance();
            object.serverData.putAll(fields);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
