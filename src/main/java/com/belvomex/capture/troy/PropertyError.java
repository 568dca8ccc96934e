/*
 * Carries a numeric error code and message for a property operation and converts them to and from
 * a JSON object with "code" and "message" keys. The constructor is private, so instances come only
 * from valueOf, which parses received JSON, or from Builder.
 */
package com.belvomex.capture.troy;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

import lombok.SneakyThrows;

public class PropertyError implements JsonObject {
    public static final int PROPERTY_NOT_SUPPORTED = -15;

    public final int mErrorCode;
    public final String mErrorMessage;

    private PropertyError(int code, String errorMessage) {
        mErrorCode = code;
        mErrorMessage = errorMessage;
    }

    @Override
    @SneakyThrows
    public JSONObject toJsonObject() {
        final JSONObject object = new JSONObject();
        object.put("code", mErrorCode);
        object.put("message", mErrorMessage);
        return object;
    }

    @SneakyThrows
    public static PropertyError valueOf(JSONObject object) {
        // getInt and getString throw JSONException when a key is missing or mistyped;
        // @SneakyThrows lets that checked exception escape without a throws clause.
        final int errorCode = object.getInt("code");
        final String errorMessage = object.getString("message");
        return new PropertyError(errorCode, errorMessage);
    }

    public static class Builder {

        private int mErrorCode;
        private String mErrorMessage;

        public Builder setErrorCode(int errorCode) {
            mErrorCode = errorCode;
            return this;
        }
        public Builder setErrorMessage(String errorMessage) {
            mErrorMessage = errorMessage;
            return this;
        }
        /**
         * Fields never set keep their defaults: code 0 and a null message.
         */
        public PropertyError build() {
            return new PropertyError(mErrorCode, mErrorMessage);
        }
    }

}
