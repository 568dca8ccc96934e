/*
 * Holds one decode outcome: on success a DataSource plus the raw bytes, otherwise only a nonzero
 * result code with null source and data. valueOf builds it from JSON, treating a missing result as
 * success. toJsonObject writes it back, substituting id 0 and an empty name on failure. The
 * accessors handle the null data differently: getData returns an empty array, getString returns
 * null.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lombok.SneakyThrows;

public final class DecodedData implements JsonObject {
    private static final Logger LOG = Logger.getLogger(DecodedData.class.getName());
    public static final long RESULT_SUCCESS = 0x0L;

    public final DataSource dataSource;
    public final byte[] data;
    /**
     * RESULT_SUCCESS (0) means dataSource and data are set. Any other value leaves both null.
     */
    public final long result;



    private DecodedData(
            final DataSource dataSource,
            final byte[] data,
            final long result) {
        this.dataSource = dataSource;
        this.data = data;
        this.result = result;
    }

    private DecodedData(
            final DataSource dataSource,
            final byte[] data
    ) {
        // Objects made through this constructor always carry RESULT_SUCCESS.
        this(dataSource, data, RESULT_SUCCESS);
    }

    public static DecodedData create(final int id, final byte[] data) {
        return new DecodedData(DataSource.create(id), data);
    }


    public static DecodedData create(final long result) {
        // Failure form: only the result code is kept.
        return new DecodedData(null, null, result);
    }

    @SneakyThrows
    public static DecodedData valueOf(JSONObject object) {
        // Logs the whole incoming JSON at WARNING level on every call.
        LOG.warning(object.toString());
        // some responses don't send result and is assumed 0 as default
        long result = 0l;
        if (object.has("result")) {
            result = object.getLong("result");
        }
        // Any nonzero result, positive or negative, takes the failure branch, and "data" and "id"
        // are then not read.
        if (result == 0x0) {
            // A missing "data" array throws JSONException, rethrown unchecked.
            final JSONArray array = object.getJSONArray("data");
            final byte[] data = new byte[array.length()];
            for(int i=0; i < array.length(); i++) {
                try {
                    // Each value is narrowed to a byte, so 200 becomes -56. A non-integer entry is
                    // logged and its slot stays 0, so the array length always matches the JSON
                    // array's.
                    data[i] = (byte) array.getInt(i);
                }
                catch (JSONException e) {
                    LOG.warning("Skipping byte: " + e.getMessage());
                }
            }
            // The source is built with create(id), so its status is null.
            return DecodedData.create(object.getInt("id"), data);
        } else {
            // Unhandled result code.

            return DecodedData.create(result);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DecodedData that = (DecodedData) o;
        return result == that.result &&
                Objects.equals(dataSource, that.dataSource) &&
                Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // A null source or null data contributes 0, and the long result is truncated to int.
        return(31 * (31 * ((dataSource != null) ? dataSource.hashCode() : 0))) + (31 * ((data != null) ? Arrays.hashCode(data) : 0)) + (int) result;
    }

    @Override
    @SneakyThrows
    public JSONObject toJsonObject() {
        final JSONObject object = new JSONObject();
        object.put("result", this.result);
        // Failure objects have a null dataSource, so both conditionals avoid dereferencing it.
        object.put("id", this.result == RESULT_SUCCESS ? this.dataSource.id : 0x0);
        object.put("name", this.result == RESULT_SUCCESS ? this.dataSource.name : "");
        // Boxing is needed because Arrays.asList on a primitive byte[] would give a one-element
        // list holding the array itself.
        Byte[] boxedData;
        if (data != null) {
            boxedData = new Byte[data.length];
        } else {
            // Null data serializes as an empty array, the same as a successful decode of zero
            // bytes.
            boxedData = new Byte[0];
        }
        if (data != null) {
            for (int i=0; i < data.length; ++i) {
                boxedData[i] = data[i];
            }
        }
        // Each Byte is written as a signed number, so 0xC8 appears as -56, which the cast in
        // valueOf maps back to the same byte.
        object.put("data", new JSONArray(Arrays.asList(boxedData)));
        return object;
    }

    public long getResult() {
        return this.result;
    }

    public DataSource getDataSource() {
        return this.dataSource;
    }

    public byte[] getData() {
        if (data != null) {
            return data;
        } else {
            // A new empty array on each call for failure objects.
            return new byte[0];
        }
    }

    public String getString() {
        return getString(Charset.forName("UTF-8"));
    }
    /**
     * Failure objects give null. Byte sequences that are invalid in the charset are replaced by
     * the String constructor rather than rejected.
     */
    public String getString(Charset charset) {
        if (this.data == null) {
            return null;
        } else {
            return new String(this.data, charset);
        }
    }
}
