/*
 * Defines integer device type codes and converts between them and short text labels. Each code ORs
 * a family value in the bits above the low byte with a subtype in the low byte, and subtype 0
 * means any device of the family. toString maps selected codes to labels and fromDataManDeviceType
 * maps labels back. Aliases and connection variants fold into one code, so the two methods are not
 * exact inverses.
 */
package com.solvilio.cmbsdk.cognamer;

@SuppressWarnings("SpellCheckingInspection")
public class CogNamerDeviceType {
    /**
     * Masks out the subtype: DATAMAN_8100_WIFI is 0x503, so 0x503 & 255 gives 3, while its family
     * bits are 0x503 & ~255 = 0x500.
     */
    public static final int SUBTYPE_MASK   =            (255);
    /**
     * Subtype 0 matches any device in a family, and the bare value 0 is what
     * CogNamer.sendIdentifier checks for when it leaves out the device type record.
     */
    public static final int ANY            =            (0);

    /**
     * ORing ANY changes nothing, so IN_SIGHT_ANY is just the family value 0x100.
     */
    public static final int IN_SIGHT_ANY                        = (0x100|ANY);
    public static final int IN_SIGHT_5000_SERIES                = (0x100|0x01);
    public static final int IN_SIGHT_3400                       = (0x100|0x02);
    public static final int IN_SIGHT_1700_SERIES_WAFER_READER   = (0x100|0x03);
    public static final int IN_SIGHT_MICRO_SERIES               = (0x100|0x04);
    public static final int IN_SIGHT_EZ_SERIES                  = (0x100|0x05);
    public static final int IN_SIGHT_ADVANTAGE_ENGINE_SERIES    = (0x100|0x06);
    public static final int IN_SIGHT_MICRO_1000_LR              = (0x100|0x07);
    public static final int IN_SIGHT_500_SERIES                 = (0x100|0x08);
    public static final int IN_SIGHT_7000_SERIES                = (0x100|0x09);

    public static final int IN_SIGHT_EMULATOR_ANY               = (0x200|ANY);
    public static final int IN_SIGHT_EMULATOR_PCHOST            = (0x200|0x01);

    public static final int IO_MODULE_ANY                       = (0x400|ANY);
    public static final int IO_MODULE_CIO_MICRO                 = (0x400|0x01);
    public static final int IO_MODULE_CIO_MICRO_CC              = (0x400|0x02);

    /**
     * Declared after the 0x400 group but uses family 0x300; declaration order does not follow
     * numeric order.
     */
    public static final int VISION_VIEW_ANY                     = (0x300|ANY);
    public static final int VISION_VIEW_700                     = (0x300|0x01);
    public static final int VISION_VIEW_VGA                     = (0x300|0x02);
    public static final int VISION_VIEW_PC                      = (0x300|0x03);
    public static final int VISION_VIEW_700A                    = (0x300|0x04);
    public static final int VISION_VIEW_900                     = (0x300|0x05);
    public static final int VISION_VIEW_1500                    = (0x300|0x06);
    /**
     * This subtype jumps to 0x10, so the codes in this family are not contiguous.
     */
    public static final int VISION_VIEW_CE                      = (0x300|0x10);

    public static final int DATAMAN_ANY                         = (0x500|ANY);
    public static final int DATAMAN_200_SERIES                  = (0x500|0x01);
    public static final int DATAMAN_8100_ETHERNET               = (0x500|0x02);
    public static final int DATAMAN_8100_WIFI                   = (0x500|0x03);
    public static final int DATAMAN_8500_ETHERNET               = (0x500|0x04);
    public static final int DATAMAN_8500_WIFI                   = (0x500|0x05);
    public static final int DATAMAN_500_SERIES                  = (0x500|0x06);
    public static final int DATAMAN_8000_SERIES                 = (0x500|0x07);
    public static final int DATAMAN_ADVANTAGE_SERIES            = (0x500|0x08);
    public static final int DATAMAN_AT_70_SERIES                = (0x500|0x09);
    public static final int DATAMAN_300_SERIES                  = (0x500|0x0A);
    public static final int DATAMAN_8000_BASE_SERIES            = (0x500|0x0B);
    public static final int DATAMAN_9500_SERIES                 = (0x500|0x0C);
    public static final int DATAMAN_503_SERIES                  = (0x500|0x0D);
    public static final int DATAMAN_50                          = (0x500|0x0E);
    public static final int DATAMAN_60                          = (0x500|0x0F);
    /**
     * Subtype 0x10 of this family is IOB_53, declared further down, so these codes resume at 0x11.
     */
    public static final int DATAMAN_8050_ETHERNET               = (0x500|0x11);
    public static final int DATAMAN_8050_BLUETOOTH              = (0x500|0x12);
    public static final int DATAMAN_8050_WIFI                   = (0x500|0x13);
    public static final int DATAMAN_8050_BASE_SERIES_G2         = (0x500|0x14);
    public static final int DATAMAN_260                         = (0x500|0x15);
    public static final int DATAMAN_8600_ETHERNET               = (0x500|0x16);
    public static final int DATAMAN_8600_BLUETOOTH              = (0x500|0x17);
    public static final int DATAMAN_8600_WIFI                   = (0x500|0x18);
    public static final int DATAMAN_RTM                         = (0x500|0x19);
    public static final int DATAMAN_PC                          = (0x500|0x1A);
    public static final int DATAMAN_360_SERIES                  = (0x500|0x1B);
    public static final int DATAMAN_AID_360_SERIES              = (0x500|0x1C);
 	/**
 	 * No constant here uses subtypes 0x1E or 0x1F, so MX_1500 follows at 0x520.
 	 */
 	public static final int MX_1000                             = (0x500|0x1D);
    public static final int MX_1500                             = (0x500|0x20);

    /**
     * Shares the family of the group above with subtype 0x10, but toString has no case for it and
     * returns Unknown.
     */
    public static final int IOB_53                              = (0x500|0x10);

    public static final String toString(int type) {
        // Matches only the whole codes listed below. Every *_ANY code, IOB_53, every code outside
        // the 0x500 family and several 0x500 codes such as DATAMAN_PC fall to the default.
        switch (type) {
            case CogNamerDeviceType.DATAMAN_200_SERIES:
                return "DM200";

            case CogNamerDeviceType.DATAMAN_503_SERIES:
                return "DM503";

            case CogNamerDeviceType.DATAMAN_500_SERIES:
                return "DM500";

            case CogNamerDeviceType.DATAMAN_8000_SERIES:
                return "DM8000";

            case CogNamerDeviceType.DATAMAN_300_SERIES:
                return "DM300";

            case CogNamerDeviceType.DATAMAN_9500_SERIES:
                return "DM9500";

            case CogNamerDeviceType.DATAMAN_50:

                return "DM50";
            case CogNamerDeviceType.DATAMAN_60:
                return "DM60";
            // Connection variants share one label, so the label alone cannot tell them apart.
            case CogNamerDeviceType.DATAMAN_8100_ETHERNET:
            case CogNamerDeviceType.DATAMAN_8100_WIFI:
                return "DM8100";

            case CogNamerDeviceType.DATAMAN_8500_ETHERNET:
            case CogNamerDeviceType.DATAMAN_8500_WIFI:
                return "DM8500";

            // Three variants, 0x511, 0x512 and 0x513, all map to the same label.
            case CogNamerDeviceType.DATAMAN_8050_ETHERNET:
            case CogNamerDeviceType.DATAMAN_8050_WIFI:
            case CogNamerDeviceType.DATAMAN_8050_BLUETOOTH:
                return "DM8050";

            case CogNamerDeviceType.DATAMAN_8600_BLUETOOTH:
            case CogNamerDeviceType.DATAMAN_8600_WIFI:
            case CogNamerDeviceType.DATAMAN_8600_ETHERNET:
                return "DM8600";

            case CogNamerDeviceType.DATAMAN_260:
                return "DM260";

            case CogNamerDeviceType.DATAMAN_360_SERIES:
                return "DM360";

            case CogNamerDeviceType.MX_1000:
                return "MX-1000";
            
            case CogNamerDeviceType.MX_1500:
                return "MX-1500";

            // Unlisted codes, including 0 for a device that sent no type, yield Unknown rather
            // than an exception.
            default:
            	return "Unknown";
        }
    }

    /**
     * Compares case-insensitively against a fixed list and the first match wins; a null argument
     * throws NullPointerException because equalsIgnoreCase is called on it.
     */
    public static final int fromDataManDeviceType(String deviceType) {
        if (deviceType.equalsIgnoreCase("DM50")) {
            return CogNamerDeviceType.DATAMAN_50;
        } else if (deviceType.equalsIgnoreCase("DM60")) {
            return CogNamerDeviceType.DATAMAN_60;
        } else if (deviceType.equalsIgnoreCase("DM200")) {
            return CogNamerDeviceType.DATAMAN_200_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM260")) {
            return CogNamerDeviceType.DATAMAN_260;
        } else if (deviceType.equalsIgnoreCase("DM300")) {
            return CogNamerDeviceType.DATAMAN_300_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM302")) {
            return CogNamerDeviceType.DATAMAN_300_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM303")) {
            return CogNamerDeviceType.DATAMAN_300_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM360")) {
            return CogNamerDeviceType.DATAMAN_360_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM362")) {
            return CogNamerDeviceType.DATAMAN_360_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM363")) {
            return CogNamerDeviceType.DATAMAN_360_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM500")) {
            return CogNamerDeviceType.DATAMAN_500_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM503")) {
            return CogNamerDeviceType.DATAMAN_503_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM8000")) {
            return CogNamerDeviceType.DATAMAN_8000_SERIES;
        } else if (deviceType.equalsIgnoreCase("DM8050")) {
            return CogNamerDeviceType.DATAMAN_8050_WIFI;
        } else if (deviceType.equalsIgnoreCase("DM8100")) {
            return CogNamerDeviceType.DATAMAN_8100_WIFI;
        } else if (deviceType.equalsIgnoreCase("DM8500")) {
            return CogNamerDeviceType.DATAMAN_8500_WIFI;
        } else if (deviceType.equalsIgnoreCase("DM8600")) {
            return CogNamerDeviceType.DATAMAN_8600_WIFI;
        } else if (deviceType.equalsIgnoreCase("MX-1000")) {
            return CogNamerDeviceType.MX_1000;
    	} else if (deviceType.equalsIgnoreCase("MX-1500")) {
    		return CogNamerDeviceType.MX_1500;
    	} else if (deviceType.equalsIgnoreCase("MX-1502")) {
    		return CogNamerDeviceType.MX_1500;
        } else if (deviceType.equalsIgnoreCase("DM9500")) {
            return CogNamerDeviceType.DATAMAN_9500_SERIES;
        } else {
            return CogNamerDeviceType.DATAMAN_ANY;
        }
    }

}
