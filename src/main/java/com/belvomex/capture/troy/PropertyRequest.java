/*
 * Bundles a handle, an application id, a Property and an optional PropertyError into one immutable
 * request, assembled through Builder and serialized by toJsonObject. The nested property and error
 * are written as their own JSON objects. The "error" key appears only when an error was set, so a
 * request without one serializes to just handle, appId and property.
 */
package com.belvomex.capture.troy;

import com.belvomex.capture.Property;
import com.belvomex.json.JsonObject;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class PropertyRequest implements JsonObject {
    public final int mHandle;
    public final String mAppId;
    public final Property mProperty;
    public final PropertyError mError;

    private PropertyRequest(
            int handle,
            String appId,
            Property property,
            PropertyError error) {
        mHandle = handle;
        mAppId = appId;
        mProperty = property;
        mError = error;
    }

    @Override
    @SneakyThrows
    public JSONObject toJsonObject() {
        final JSONObject object = new JSONObject();
        object.put("handle", mHandle);
        object.put("appId", mAppId);
        // mProperty must be non-null by now or this throws NullPointerException, because build
        // accepts whatever was set, including nothing.
        object.put("property", mProperty.toJsonObject());
        // Skipping the put leaves "error" absent from the output rather than present with an empty
        // value.
        if (mError != null) {
            object.put("error", mError.toJsonObject());
        }
        return object;
    }

    public static class Builder {
        private int mHandle;
        private String mAppId;
        private Property mProperty;
        private PropertyError mError;

        public Builder setHandle(int handle) {
            mHandle = handle;
            return this;
        }
        public Builder setAppId(String appId) {
            mAppId = appId;
            return this;
        }
        public Builder setProperty(Property property) {
            mProperty = property;
            return this;
        }
        public Builder setError(PropertyError error) {
            mError = error;
            return this;
        }
        /**
         * Anything not set stays at its default: handle 0 and null for appId, property and error.
         */
        public PropertyRequest build() {
            return new PropertyRequest(
                    mHandle,
                    mAppId,
                    mProperty,
                    mError
            );
        }
    }
}
