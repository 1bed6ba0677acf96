package com.pelverix.android.push;

import com.c.a.ak;
import com.c.a.c.aa;

import java.lang.reflect.Type;
import java.util.Map;

public final class JsonParamGenerator implements PushClient.ParamGenerator {
    private Map<String, Map<String, Object>> params;

    public JsonParamGenerator(Map<String, Map<String, Object>> params) {
        this.params = params;
    }

    /**
     * Changes the map given to the constructor: "arguments" is replaced by messageIds on every
     * call, so the map always holds the latest ack.
     */
    @Override
    public String generate(Map<String, Object> messageIds) {
        params.put("arguments", messageIds);
        ak gson = new ak();
        Type type = new aa<Map<String, String>>(){}.getType();
        return gson.b(params, type);
    }
}
