/*
 * Identifies a device by a numeric type, a guid string and a name, and converts it to and from
 * JSON. Objects are immutable and compare by value over all three fields. NONE is a shared
 * placeholder with type 0 and empty strings.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import org.json.JSONObject;

import lombok.SneakyThrows;

public final class Device implements JsonObject {
    public static final Device NONE = new Device(0, "", "");

    public final int type;
    public final String guid;
    public final String name;

    public Device(
            final int type,
            final String guid,
            final String name) {
        this.type = type;
        this.guid = guid;
        this.name = name;
    }

    @SneakyThrows
    public static Device valueOf(JSONObject object) {
        final int type = object.getInt("type");
        final String guid = object.getString("guid");
        final String name = object.getString("name");
        return new Device(
                type,
                guid,
                name
        );
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Device device = (Device) o;
        // guid and name are dereferenced without checks, so both must be non-null here and in
        // hashCode, or a NullPointerException results.
        return type == device.type &&
                guid.equals(device.guid) &&
                name.equals(device.name);
    }

    @Override
    public int hashCode() {
        // Works out to 961 * type + 31 * guid hash + name hash, built from the same fields as
        // equals.
        return (31 * (31 * type)) + (31 * guid.hashCode() + name.hashCode());
    }

    @Override
    @SneakyThrows
    public JSONObject toJsonObject() {
        final JSONObject object = new JSONObject();
        object.put("name", name);
        object.put("guid", guid);
        object.put("type", type);
        return object;
    }
    public int getType() {
        return this.type;
    }
    public String getGuid() {
        return this.guid;
    }
    public String getName() {
        return this.name;
    }
}
