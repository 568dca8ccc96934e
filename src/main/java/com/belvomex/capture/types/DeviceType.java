/*
 * Packs and unpacks 32-bit device type codes. Each retrieve method shifts one byte down and masks
 * it with MASK, and the is* predicates combine those bytes to classify a device. Many of the
 * constants are known codes derived by an offset from a neighbouring constant. isBarcodeScanner
 * first rules out legacy NFC and camera codes through isLegacyNfcScanner and isCameraScanner, so
 * the predicates read the same layout but apply different tests.
 */
package com.belvomex.capture.types;

/**
 * Device type definition of the device
 *
 * This defines the meaning of a 32-bit integer containing the type of device. The 32-bit integer is defined as follow:
 * <pre>
 * eight bits (bits 24 to 31) identify the class of the device (see {@link ClassType}).
 * eight bits (bits 16 to 23) identify the interface used by the device (see {@link InterfaceType}).
 * eight bits (bits 8 to 15) identify the functions of the device (see {@link Functions}).
 * eight bits (bits 0 to 7) identify the product.
 * </pre>
 */
public class DeviceType {

    public static final int kNone = 0;
    public static final int kUnknown = 0x3002B;

    public static final int kModel7 = 0x30001;
    public static final int kModel7x = kModel7 + 1;
    public static final int kModel9 = kModel7x + 1;
    public static final int kModel7xi = kModel9 + 1;
    public static final int kModelD700 = 0x30009;
    /**
     * The offsets place S800, S850 and S840 at 0x30006 to 0x30008, just below kModelD700 at
     * 0x30009, and the D7xx and S7xx entries that follow run upward from 0x3000A.
     */
    public static final int kModelS800 = kModelD700 - 3;
    public static final int kModelS850 = kModelS800 + 1;
    public static final int kModelS840 = kModelS850 + 1;
    public static final int kModelD730 = kModelD700 + 1;
    public static final int kModelD740 = kModelD730 + 1;
    public static final int kModelD750 = kModelD740 + 1;
    public static final int kModelD760 = kModelD750 + 1;
    public static final int kModelS700 = kModelD760 + 1;
    public static final int kModelS730 = kModelS700 + 1;
    public static final int kModelS740 = kModelS730 + 1;
    public static final int kModelS750 = kModelS740 + 1;
    public static final int kModelS760 = kModelS750 + 1;
    public static final int kModelS860 = kModelS700 + 5;
    public static final int kModelD790 = kModelD760 + 7;
    public static final int kModelD720 = kModelD700 + 16;
    public static final int kModelD600 = 0x50015;
    public static final int kModelS550 = 0x50016;
    public static final int kModelS720 = kModelS700 + 10;
    public static final int kModelS820 = kModelD720 + 1;
    public static final int kModelDeviceM942 = 0x50126;
    public static final int kModelDeviceM963 = kModelDeviceM942 + 1;
    public static final int kModelDeviceXS663 = kModelDeviceM942 + 2;
    public static final int kModelDeviceS721 = kModelDeviceM942 + 3;
    public static final int kModelDeviceS741 = kModelDeviceM942 + 4;
    public static final int kModelDeviceD751 =  0x50625;
    public static final int kModelDeviceD763 = 0x50122;
    public static final int kModelS320 = 0x5011C;

    public static final int kModelDeviceD761 = 0x30120;
    public static final int kModelDeviceD762 = kModelDeviceD761 + 1;
    /**
     * Adding 2 skips 0x30122, so D764 is 0x30123 and D765 is 0x30124.
     */
    public static final int kModelDeviceD764 = kModelDeviceD762 + 2;
    public static final int kModelDeviceD765 = kModelDeviceD764 + 1;

    public static final int kModelM930 = 0x3011E;
    public static final int kModelM940 = kModelM930 + 1;

    public static final int kNFCTag = 0x60017;
    public static final int kModelSocketCamC820 = 0x00005;
    public static final int kModelBleUnknown =
            0x5082B; // = (0x05 << 16) + 0x082b
    public static final int kDeviceManagerBle =
            0x01050001; // = (0x01 << 24) + (0x05 << 16) + (0x00<<8) + 0x01
    public static final int kModelNfcS370 = (0x05 << 16) + 0x061b;

    public static final int kModelScannerS370 = (0x05 << 16) + 0x011b;
    public static final int kModelSocketCamC860 = 0x0001D;

    /**
     * MASK keeps one byte after a shift. The shift amounts are 24, 8 and 0x10 (16), and the
     * product byte needs no shift.
     */
    public static final int MASK = 0xFF;
    public static final int TYPE_CLASS = 24;
    public static final int TYPE_FUNCTIONS = 8;
    public static final int TYPE_INTERFACE = 0x10;

    /**
     * The cast keeps the low 32 bits of the long. For example, kModelBleUnknown 0x5082B gives
     * interface 0x05 and class 0, so the result is true, while kDeviceManagerBle 0x01050001 has
     * class 0x01 and gives false.
     */
    public static boolean isBleDevice(long deviceType) {
        int dt = (int)deviceType;
        int interfaceType = retrieveInterfaceType(dt);
        int classType = retrieveClassType(dt);
        return interfaceType == InterfaceType.kBle &&
                classType == ClassType.kDeviceClass;
    }

    /**
     * A function byte of 0 counts as legacy and is accepted unless the full code is a legacy NFC
     * model or the product byte names a camera. kModelScannerS370 (0x5011B) has function 0x01 and
     * matches, kModelNfcS370 (0x5061B) has 0x06 and does not, and kModelS550 (0x50016) has
     * function 0 but is excluded.
     */
    public static boolean isBarcodeScanner(long deviceType) {
        int functionType = retrieveFunctionType( (int) deviceType);
        if (functionType == Functions.kLegacy && isLegacyNfcScanner(deviceType)) {
            return false;
        }
        if (functionType == Functions.kLegacy && isCameraScanner(deviceType)) {
            return false;
        }
        return (functionType == Functions.kScanner || functionType == Functions.kLegacy) &&
                retrieveClassType( (int) deviceType) == ClassType.kDeviceClass;
    }

    /**
     * This is a bit test, so a reader alone (0x02) or a reader with a writer (0x06) both match,
     * and kModelNfcS370 returns true. Legacy codes have function byte 0, which carries no reader
     * bit, so they are recognised only through isLegacyNfcScanner.
     */
    public static boolean isNfcScanner(long deviceType) {
        int functionType = retrieveFunctionType( (int) deviceType);
        if (functionType == Functions.kLegacy && isLegacyNfcScanner(deviceType)) {
            return true;
        }
        return (functionType & Functions.kNFCReader) != 0 &&
                retrieveClassType( (int) deviceType) == ClassType.kDeviceClass;
    }

    /**
     * Only the class byte and the product byte are checked, and the interface and function bytes
     * are ignored. Any device-class code whose low byte is 0x05 or 0x1D therefore matches.
     */
    public static boolean isCameraScanner(long deviceType) {
        int classType = retrieveClassType( (int) deviceType);
        return classType == ClassType.kDeviceClass &&
                (retrieveProductId( (int) deviceType) == kModelSocketCamC820 ||
                    retrieveProductId( (int) deviceType) == kModelSocketCamC860);
    }

    /**
     * Compares the whole code rather than one byte, so it matches exactly 0x50016 and 0x50015.
     */
    private static boolean isLegacyNfcScanner(long deviceType) {
        return deviceType == kModelS550 || deviceType == kModelD600;
    }

    /**
     * Returns the same low byte as retrieveProductId.
     */
    public static int retrieveManagerId(int deviceType) {
        return deviceType & MASK;
    }

    public static int retrieveProductId(int deviceType) {
        return deviceType & MASK;
    }

    public static int retrieveInterfaceType(int deviceType) {
        return (deviceType >> TYPE_INTERFACE) & MASK;
    }

    public static int retrieveFunctionType(int deviceType) {
        return (deviceType >> TYPE_FUNCTIONS) & MASK;
    }

    /**
     * The >> is arithmetic, but the mask drops the sign-extended bits, so 0xFF000000 yields class
     * 0xFF rather than a negative value.
     */
    public static int retrieveClassType(int deviceType) {
        return (deviceType >> TYPE_CLASS) & MASK;
    }

    /**
     * Scanner, reader and writer are single bits, so a function byte may combine them;
     * isNfcScanner tests the reader bit, isBarcodeScanner compares for equality.
     */
    public static class Functions {
        public static final int kLegacy = 0x00;
        public static final int kUnknown = 0x08;
        public static final int kScanner = 0x01;
        public static final int kNFCReader = 0x02;
        public static final int kNFCWriter = 0x04;
    }

    public static class ClassType {
        public static final int kDeviceClass = 0x00;
        public static final int kDeviceManagerClass = 0x01;
    }

    public static class InterfaceType {
        public static final int kNone = 0x00;
        public static final int kSD = 0x01;
        public static final int kCF = 0x02;
        public static final int kBluetooth = 0x03;
        public static final int kSerial = 0x04;
        public static final int kBle = 0x05;
        public static final int kNFC = 0x06;
    }

}
