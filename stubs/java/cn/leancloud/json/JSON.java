// Stand-in for the LeanCloud storage client: JSON text through the shared Gson.
package cn.leancloud.json;

import cn.leancloud.gson.GsonWrapper;

public class JSON {
    public static String toJSONString(Object o) {
        return GsonWrapper.getGsonInstance().toJson(o);
    }
}
