/*
 * Maps USB product IDs of DataMan readers to enum constants, with COM, HID and COM_ESD variants
 * per model family. fromProductId does the reverse lookup by scanning all constants linearly.
 */
package com.solvilio.cmbsdk.discovery;

enum DataManProductType {
    DM7500_COM(0x8000),
    DM7500_HID(0x8001),
    DM7500_COM_ESD(0x8002),

    DM7x0_COM(0x8010),
    DM7x0_HID(0x8011),
    DM7x0_COM_ESD(0x8012),

    DM100_COM(0x8020),
    DM100_HID(0x8021),
    DM100_COM_ESD(0x8022),

    DM60_COM(0x8030),
    DM60_HID(0x8031),
    DM60_COM_ESD(0x8032),

    DM8x00_COM(0x8060),
    DM8x00_HID(0x8061),
    DM8x00_COM_ESD(0x8062),

    DM8050_COM(0x8060),
    DM8050_HID(0x8061),
    DM8050_COM_ESD(0x8062),

    BASE_HID(0x8071),
    BASE_COM(0x8073),
    BASE_COM_ESD(0x8074),

    DM300_COM(0x8080),
    DM300_HID(0x8081),
    DM300_COM_ESD(0x8082),

    DM50_COM(0x8090),
    DM50_HID(0x8091),
    DM50_COM_ESD(0x8092),

    DM9x00_COM(0x80A0),
    DM9x00_HID(0x80A1),
    DM9x00_COM_ESD(0x80A2),

    DMAE50_COM(0x80B0),
    DMAE50_HID(0x80B1),
    DMAE50_COM_ESD(0x80B2);

    private int productId;

    DataManProductType(int productId) {
        this.productId = productId;
    }

    /**
     * Returns the first constant in declaration order whose ID matches, so 0x8060 yields
     * DM8x00_COM and never DM8050_COM, because both share that ID. Returns null when no constant
     * matches.
     */
    static DataManProductType fromProductId(int productId) {
        for (DataManProductType d : values()) {
            if (d.productId == productId) {
                return d;
            }
        }

        return null;
    }
}
