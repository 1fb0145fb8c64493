/*
 * Turns JSON into objects by reflection, without mapping fields: each target class reads its own
 * values in a constructor taking a JSONObject. The TypeRef form chooses the constructor shape from
 * the captured type. Every reflective failure leaves as a JSONException through toJSONException.
 */
package com.tds.common.net.json;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Builds clazz through its (JSONObject) constructor, which may be non-public.
     */
    public static <T> T parse(JSONObject json, Class<T> clazz) throws JSONException {
        try {
            // A class without this constructor gives NoSuchMethodException, rethrown below as
            // JSONException.
            Constructor<T> constructor = clazz.getDeclaredConstructor(JSONObject.class);
            constructor.setAccessible(true);
            return constructor.newInstance(json);
        } catch (Exception e) {
            throw toJSONException(e);
        }
    }

    /**
     * String gives the text itself. A plain class is built from the parsed object through its
     * (JSONObject) constructor, and C&lt;A&gt; through C's (JSONObject, Class&lt;A&gt;) constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parse(String text, TypeRef<T> typeRef) throws JSONException {
        Type type = typeRef.getType();
        // Checked first, so a String target never goes through JSONObject and the text need not be
        // JSON.
        if (type == String.class) {
            return (T) text;
        }
        if (type instanceof Class) {
            // new JSONObject throws JSONException when the text is not a JSON object, for example
            // an array.
            return (T) parse(new JSONObject(text), (Class<?>) type);
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Class<?> rawClass = (Class<?>) parameterizedType.getRawType();
            // Only the first type argument is used, reduced to its raw class: ResponseBean<Foo>
            // passes Foo.class to ResponseBean(JSONObject, Class), and ResponseBean<List<Foo>>
            // passes List.class.
            Class<?> argumentClass = rawClass(parameterizedType.getActualTypeArguments()[0]);
            try {
                Constructor<?> constructor = rawClass.getDeclaredConstructor(JSONObject.class, Class.class);
                constructor.setAccessible(true);
                return (T) constructor.newInstance(new JSONObject(text), argumentClass);
            } catch (Exception e) {
                throw toJSONException(e);
            }
        }
        // Other Type kinds, such as generic arrays or type variables, are rejected.
        throw new JSONException("unsupported type " + type);
    }

    private static Class<?> rawClass(Type type) throws JSONException {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // A wildcard or type variable as the type argument ends here.
        throw new JSONException("unsupported type " + type);
    }

    /**
     * A JSONException thrown by the constructor is passed on as it is.
     */
    private static JSONException toJSONException(Exception e) {
        // Unwraps the reflective wrapper so the constructor's own exception is the one examined.
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        if (cause instanceof JSONException) {
            return (JSONException) cause;
        }
        // Any other cause keeps its toString as the message and stays attached as the cause.
        return new JSONException(cause.toString(), cause);
    }
}
