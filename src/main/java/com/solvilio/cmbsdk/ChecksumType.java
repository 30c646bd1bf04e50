package com.solvilio.cmbsdk;

/**
 * Selected by the header digit after the two bars: "0" for none, "1" for XOR; any other digit
 * string is a parse error.
 */
enum ChecksumType {
    NoChecksum,             // no checksum byte at the end of payload
    XorAtFooter             // XOR byte at footer
}
