/*
 * Maps camera resolution choices to fixed int codes; fromInt returns AUTO for any unmatched code,
 * such as 7.
 */
package com.honeywell.barcode;

public enum Resolutions {
    NONE_RESOLUTION(0),
    AUTO(1),
    FULL_HD(2),
    UHD(3),
    MAX_DOF(4);

    private int _value;

    Resolutions(int Value) {
        this._value = Value;
    }

    public int getValue() {
        return _value;
    }

    public static Resolutions fromInt(int i) {
        for (Resolutions resolutions : Resolutions.values()) {
            if (resolutions.getValue() == i) { return resolutions; }
        }
        return AUTO;
    }
}
