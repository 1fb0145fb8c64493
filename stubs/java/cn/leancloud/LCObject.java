// Stand-in for the LeanCloud storage client: an object as a map of fields from the server.
package cn.leancloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.leancloud.gson.GsonWrapper;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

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

    /** Deletes this object from the server; emits it. */
    public Observable<LCObject> deleteInBackground() {
        return call("DELETE", "/classes/" + getClass().getSimpleName() + "/" + getObjectId(), null, LCObject.class)
                .map(reply -> this);
    }

    /** Sends METHOD path (a body is sent as JSON) on the io scheduler; emits the reply as a clazz object. */
    static <T extends LCObject> Observable<T> call(String method, String path, Object body, Class<T> clazz) {
        return Observable.fromCallable(() -> create(clazz, LeanCloud.parseObject(
                LeanCloud.request(method, path, body == null ? null : GsonWrapper.getGsonInstance().toJson(body)))))
                .subscribeOn(Schedulers.io());
    }

    /** The objects of a reply {"results": [fields...]}. */
    @SuppressWarnings("unchecked")
    static <T extends LCObject> List<T> results(LCObject reply, Class<T> clazz) {
        List<T> objects = new ArrayList<>();
        Object results = reply.get("results");
        if (results instanceof List) {
            for (Object item : (List<Object>) results) {
                objects.add(create(clazz, (Map<String, Object>) item));
            }
        }
        return objects;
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
