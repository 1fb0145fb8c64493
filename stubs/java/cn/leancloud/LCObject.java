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
}
