package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a discovered device.
 */
public final class DiscoveredDevice implements JsonObject {

    /** A definition of a none device: a name, an identifier UUID and an service UUID are empty. */
    public static final DiscoveredDevice NONE = new DiscoveredDevice("", "", "");

    public final String name;
    public final String uniqueIdentifier;
    public final String serviceUuid;

    /**
     * Construct this object given the given name, unique identifier and service UUID.
     *
     * @param name the name of this device.
     * @param uniqueIdentifier the identifier of this device.
     * @param serviceUuid the service UUID
     */
    public DiscoveredDevice(String name, String uniqueIdentifier, String serviceUuid) {
        this.name = name;
        this.uniqueIdentifier = uniqueIdentifier;
        this.serviceUuid = serviceUuid;
    }

    /**
     * Each missing key becomes an empty string, so the fields are never null when read this way; a
     * key holding a non-string value raises JSONException, which is rethrown unchecked.
     */
    public static DiscoveredDevice valueOf(JSONObject jsonObject) {
        String udId;
        try {
            udId = jsonObject.has("identifierUUID") ? jsonObject.getString("identifierUUID") : "";
            String deviceName = jsonObject.has("name") ? jsonObject.getString("name") : "";
            String deviceServiceUUID =
                    jsonObject.has("serviceUUID") ? jsonObject.getString("serviceUUID") : "";
            return new DiscoveredDevice(deviceName, udId, deviceServiceUUID);
        } catch (JSONException ex ) {
            // JSONException is checked; this rethrows it without wrapping or declaring it, so
            // callers see the original exception.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Uses the same three fields as equals; a null field, possible through the public constructor,
     * throws NullPointerException here and in equals.
     */
    @Override
    public int hashCode() {
        int result = uniqueIdentifier.hashCode();
        result = 31 * result + serviceUuid.hashCode();
        result = 31 * result + name.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class comparison, not instanceof, keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DiscoveredDevice that = (DiscoveredDevice) o;
        if (!uniqueIdentifier.equals(that.uniqueIdentifier)) {
            return false;
        }
        if (!serviceUuid.equals(that.serviceUuid)) {
            return false;
        }
        return name.equals(that.name);
    }

    /**
     * Writes the same keys valueOf reads, so a round trip yields an equal object.
     */
    @Override
    public JSONObject toJsonObject() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", name);
            jsonObject.put("identifierUUID", uniqueIdentifier);
            jsonObject.put("serviceUUID", serviceUuid);
            return jsonObject;
        } catch(JSONException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * Retrieve the name of this device.
     *
     * @return the name of this device.
     */
    public String getName() {
        return name;
    }

    /**
     * Retrieve the unique identifier of this device.
     *
     * @return the unique identifier of this device.
     */
    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    /**
     * Retrieve the service UUID of this device.
     *
     * @return the service UUID of this device.
     */
    public String getServiceUuid() {
        return serviceUuid;
    }

    /** Rethrows the given throwable unchanged, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
