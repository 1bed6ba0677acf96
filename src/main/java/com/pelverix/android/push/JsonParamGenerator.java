package com.pelverix.android.push;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public final class JsonParamGenerator implements PushClient.ParamGenerator {
    private Map<String, Map<String, Object>> params;

    public JsonParamGenerator(Map<String, Map<String, Object>> params) {
        this.params = params;
    }

    /**
     * Changes the map given to the constructor: "arguments" is replaced by messageIds on every
     * call, so the map always holds the latest ack. Both pollers share this generator, so the
     * change and the serialization run under one lock.
     */
    @Override
    public synchronized String generate(Map<String, Object> messageIds) {
        params.put("arguments", messageIds);
        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        return gson.toJson(params, type);
    }
}
