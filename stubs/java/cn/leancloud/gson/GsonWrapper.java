// Stand-in for the LeanCloud storage client: the one shared Gson.
package cn.leancloud.gson;

import com.google.gson.Gson;

public class GsonWrapper {
    private static final Gson GSON = new Gson();

    public static Gson getGsonInstance() {
        return GSON;
    }
}
