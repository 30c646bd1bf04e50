/*
 * Lists the steps a Bluetooth pairing flow can be in; no behaviour is attached to them.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

enum class BTPairingState {
  PS_INITIAL,
  PS_SCANNING,
  PS_TIMEOUT,
  PS_PAIRING,
  PS_CONNECTING,
  PS_SUCCESS_WITH_CHOICE,
  PS_FAIL,
  PS_ADVANCED,
  PS_CONNECTING_TO_PREVIOUS,
  PS_CONNECTING_PREVIOUS_FAIL,
  PS_CHECK_DEVICE_NAME,
  PS_DEVICE_LIST;
}
