/*
 * Adapts a JSONObject to the JsonObject interface. toJsonObject returns the wrapped instance
 * itself, so any change made to that object shows through the wrapper.
 */
package com.belvomex.helpers;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

public final class JsonObjectWrapper implements JsonObject {

    private final JSONObject obj;

    public JsonObjectWrapper() {
        this(new JSONObject());
    }

    public JsonObjectWrapper(JSONObject obj) {
        this.obj = obj;
    }

    @Override
    public JSONObject toJsonObject() {
        return this.obj;
    }
}
