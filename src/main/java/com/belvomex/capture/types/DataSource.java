/*
 * Describes a data source, either a barcode symbology or an RFID/NFC tag type, by numeric id, with
 * a display name and an optional status. The name is resolved once, at construction: ids 0 to 51
 * index the NAMES array, ids 0x100 to 0x10B come from dataSourceMap, and any other id gets
 * "Unknown". Objects are immutable, compare on all four fields, and convert to and from JSON
 * through toJsonObject and valueOf. flags is null in every instance.
 */
package com.belvomex.capture.types;

import com.belvomex.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.json.JSONObject;

import lombok.SneakyThrows;

public final class DataSource implements JsonObject {

    /**
     * Symbology ids run consecutively from 0 so they can index NAMES. ID_LAST_SYMBOLOGY_ID (52) is
     * one past the last name, so its own name resolves to "Unknown".
     */
    public static final int ID_NOT_SPECIFIED = 0, ID_AUSTRALIA_POST = 1, ID_AZTEC = 2,
            ID_BOOKLAND_EAN = 3, ID_BRITISH_POST = 4, ID_CANADA_POST = 5, ID_CHINESE_2OF5 = 6,
            ID_CODABAR = 7, ID_CODABLOCK_A = 8, ID_CODABLOCK_F = 9, ID_CODE_11 = 10,
            ID_CODE_39 = 11, ID_CODE_39_EXTENDED = 12, ID_CODE_39_TRIOPTIC = 13, ID_CODE_93 = 14,
            ID_CODE_128 = 15, ID_DATA_MATRIX = 16, ID_DUTCH_POST = 17, ID_EAN_8 = 18,
            ID_EAN_13 = 19, ID_EAN_128 = 20, ID_EAN_128_IRREGULAR = 21, ID_EAN_UCC_COMPOSITE_AB = 22,
            ID_EAN_UCC_COMPOSITE_C = 23, ID_GS1_DATABAR = 24, ID_GS1_DATABAR_LIMITED = 25,
            ID_GS1_DATABAR_EXPANDED = 26, ID_INTERLEAVED_2OF5 = 27, ID_ISBT_128 = 28,
            ID_JAPAN_POST = 29, ID_MATRIX_2OF5 = 30, ID_MAXICODE = 31, ID_MSI = 32, ID_PDF_417 = 33,
            ID_PDF_417_MICRO = 34, ID_PLANET = 35, ID_PLESSEY = 36, ID_POSTNET = 37, ID_QR_CODE = 38,
            ID_STANDARD_2OF5 = 39, ID_TELEPEN = 40, ID_TLC_39 = 41, ID_UPC_A = 42, ID_UPC_E0 = 43,
            ID_UPC_E1 = 44, ID_USPS_INTELLIGENT_MAIL = 45, ID_DIRECT_PART_MARKING = 46, ID_HAN_XIN = 47,
            ID_DOT_CODE = 48, ID_DIGIMARC = 49, ID_KOREA_POST = 50, ID_MICRO_QR_CODE = 51, ID_LAST_SYMBOLOGY_ID = 52;

    /**
     * Tag-type ids start at 0x100 (256), past the end of NAMES, so getNameFromId finds them only
     * through dataSourceMap. ID_LAST_TAG_TYPE (0x10C) has no map entry and resolves to "Unknown".
     */
    public static final int ID_ISO_14443_TYPE_A = 0x100, ID_ISO_14443_TYPE_B = 0x101, ID_FELICA = 0x102,
            ID_ISO_15693 = 0x103, ID_NXPI_CODE1 = 0x104, ID_INSIDE_SECURE_PICO_TAG = 0x105,
            ID_INNOVISION_TOPAZ_JEWEL = 0x106, ID_THINFILM_NFC_BARCODE = 0x107, ID_ST_MICRO_ELECTRONICS_SR = 0x108,
            ID_ASK_CTS256B_OR_CTS512B = 0x109, ID_NFC_FORUM = 0x10A,  ID_INNOVATRON_RADIO_PROTOCOL = 0x10B,
            ID_LAST_TAG_TYPE = 0x10C;

    /**
     * The map is public and mutable. A change affects only DataSource objects created afterwards,
     * because each one fixes its name in the constructor.
     */
    public static final Map<Integer, String> dataSourceMap = new HashMap<Integer, String>();

    static {
        dataSourceMap.put(ID_ISO_14443_TYPE_A, "ISO 14443 type A (at least level 3)");
        dataSourceMap.put(ID_ISO_14443_TYPE_B, "ISO 14443 type B (at least level 3)");
        dataSourceMap.put(ID_FELICA, "Felica");
        dataSourceMap.put(ID_ISO_15693, "ISO 15693");
        dataSourceMap.put(ID_NXPI_CODE1, "NXP ICODE1");
        dataSourceMap.put(ID_INSIDE_SECURE_PICO_TAG, "Inside Secure PicoTag");
        dataSourceMap.put(ID_INNOVISION_TOPAZ_JEWEL, "Innovision Topaz/Jewel");
        dataSourceMap.put(ID_THINFILM_NFC_BARCODE, "Thinfilm NFC Barcode");
        dataSourceMap.put(ID_ST_MICRO_ELECTRONICS_SR, "ST MicroElectronics SR family");
        dataSourceMap.put(ID_ASK_CTS256B_OR_CTS512B, "ASK CTS256B or CTS512B");
        dataSourceMap.put(ID_NFC_FORUM, "NFC Forum");
        dataSourceMap.put(ID_INNOVATRON_RADIO_PROTOCOL, "Innovatron Radio Protocol");
    }

    /**
     * Values carried in status; getStatus reports a missing status as 0, the same as
     * STATUS_DISABLED.
     */
    public static final int STATUS_DISABLED = 0, STATUS_ENABLED = 1, STATUS_NOT_SUPPORTED = 2;

    public final int id;
    public final Integer flags;
    public final String name;
    public final Integer status;

    /**
     * Indexed by symbology id, so order must match the ID constants. It ends at "Micro QR Code"
     * (51).
     */
    private static final String[] NAMES = new String[]
            {"None Specified", "Australia Post", "Aztec", "Bookland Ean", "British Post",
                    "Canada Post", "Chinese 2of5", "Codabar", "Codablock A", "Codablock F",
                    "Code 11", "Code 39", "Code 39 Extended", "Code 39 Trioptic", "Code 93",
                    "Code 128", "Data Matrix", "Dutch Post", "EAN 8", "EAN 13", "EAN 128",
                    "EAN 128 Irregular", "EAN UCC Composite AB", "EAN UCC Composite C",
                    "GS1 Databar", "GS1 Databar Limited", "GS1 Databar Expanded", "Interleaved 2of5",
                    "ISBT 128", "Japan Post", "Matrix 2of5", "Maxicode", "MSI", "PDF 417",
                    "PDF 417 Micro", "Planet", "Plessey", "Postnet", "QR Code", "Standard 2of5",
                    "Telepen", "TLC 39", "UPC A", "UPC E0", "UPC E1", "USPS Intelligent Mail",
                    "Direct Part Marking", "Han Xin", "Dot Code", "Digimarc", "Korea Post",
                    "Micro QR Code"};



    /**
     * status is null when create(int) is used. flags is set to null here and nowhere else.
     */
    private DataSource(final int id, @Nullable final Integer status) {
        this.id = id;
        this.flags = null;
        this.name = getNameFromId(id);
        this.status = status;
    }

    public static DataSource create(final int id) {
        return new DataSource(id, null);
    }

    public static DataSource create(final int id, final int status) {
        return new DataSource(id, status);
    }

    /**
     * Example: id 38 gives "QR Code" straight from NAMES. Id 0x102 overruns NAMES (length 52), the
     * catch turns that into null, and the map supplies "Felica". Ids 52 and -1 also overrun, are
     * missing from the map, and become "Unknown". The result is therefore never null.
     */
    static String getNameFromId(int id) {
        String name;
        try {
            name = NAMES[id];
        } catch (IndexOutOfBoundsException e) {
            name = null;
        }
        if (name == null) {
            name = dataSourceMap.get(id);
        }
        if (name == null) {
            name = "Unknown";
        }
        return name;
    }

    @SneakyThrows
    public static DataSource valueOf(JSONObject object) {
        // A missing "id" throws JSONException, which @SneakyThrows rethrows unchecked.
        final int id = object.getInt("id");
        // The flags value is read and discarded, so parsed objects keep flags null.
        object.optInt("flags");
        // optInt yields 0 when "status" is absent, so a parsed object always has a non-null
        // status, unlike one made with create(int).
        final int status = object.optInt("status");
        return DataSource.create(id, status);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DataSource that = (DataSource) o;
        // name needs no null check because getNameFromId always returns a string.
        return id == that.id &&
                Objects.equals(flags, that.flags) &&
                name.equals(that.name) &&
                Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
        // Weights id, flags, name and status by 31³, 31², 31 and 1, with a null flags or status
        // counting as 0. It uses the same fields as equals, so equal objects hash alike.
        return (31 * 31 * 31 * id) + (31 * 31 * ((flags != null) ? flags.hashCode() : 0)) + (31 * name.hashCode()) + ((status != null) ? status.hashCode() : 0);
    }

    @Override
    @SneakyThrows
    public JSONObject toJsonObject() {
        final JSONObject object = new JSONObject();
        object.put("id", id);
        // In org.json, put with a null value removes the key, so flags and a null status are left
        // out of the output entirely.
        object.put("flags", flags);
        object.put("name", name);
        object.put("status", status);
        return object;
    }

    public int getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }

    /**
     * A status never given (create(int)) reads as 0.
     */
    public int getStatus() {
        if (this.status != null) {
            return status;
        } else {
            return 0;
        }
    }
}
