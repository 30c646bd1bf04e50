/*
 * Gets the runtime permissions that Bluetooth discovery needs for a Fragment. That is fine
 * location below Android S, and Bluetooth scan plus connect from S on. requestNecessaryPermissions
 * reports success at once, asks the listener for a rationale, or fires a system request with
 * REQ_CODE. The host must forward the matching permission result to onRequestPermissionResult.
 * That method reports success or picks a rationale or a denied dialog. Listener callbacks come in
 * location and Bluetooth variants, chosen by the same API-level check.
 */
package com.solvilio.cmbsdktoolkit.bluetooth

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment

class PermissionsHelper(
        private val fragment: Fragment,
        private val permissionsHelperListener: PermissionsHelperListener
) {

    /**
     * Fixed once at construction from the running SDK level.
     */
    private val requiredPermissions: Array<String>

    init {
        requiredPermissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
                   )
        }
    }

    private fun showDeniedDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionsHelperListener.showDeniedDialogLocation()
        } else {
            permissionsHelperListener.showDeniedDialogBluetooth()
        }
    }

    /**
     * True if any given permission wants a rationale. A null array, as when the fragment is
     * detached, gives false.
     */
    private fun shouldShowRationale(notGrantedPermissions: Array<String>?): Boolean {
        notGrantedPermissions?.forEach { permission ->
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns null when the fragment has no activity, otherwise the missing permissions, possibly
     * empty.
     */
    private fun findNotGrantedPermissions(): Array<String>? {
        return fragment.activity?.run {
            requiredPermissions
                    .filter { permission ->
                        ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    }
                    .toTypedArray()
        }
    }

    private fun showRationale() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissionsHelperListener.showRationaleLocation()
        } else {
            permissionsHelperListener.showRationaleBluetooth()
        }
    }

    /**
     * A detached fragment yields null and so reports not granted.
     */
    fun arePermissionsGranted(): Boolean {
        return with(findNotGrantedPermissions()) {
            this != null && size == 0
        }
    }

    /**
     * An empty result returns without any callback. Any denial, including an app-op denial, takes
     * the denial branch. For example, scan granted and connect denied still goes there. The
     * rationale check covers every requested permission, not only the denied ones.
     */
    fun onRequestPermissionResult(permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isEmpty()) return
        if (grantResults.contains(PackageManager.PERMISSION_DENIED) ||
            grantResults.contains(PermissionChecker.PERMISSION_DENIED_APP_OP)) {
            if (shouldShowRationale(permissions)) {
                showRationale()
            } else {
                showDeniedDialog()
            }
        } else {
            permissionsHelperListener.onPermissionsGranted()
        }
    }

    /**
     * Requests every required permission, not just the missing ones. Below M it does nothing.
     */
    fun performRequestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(requiredPermissions, REQ_CODE)
        }
    }

    /**
     * Below M, permissions are granted at install, so success is reported at once.
     */
    fun requestNecessaryPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionsHelperListener.onPermissionsGranted()
            return
        }
        val notGrantedPermissions = findNotGrantedPermissions()
        // The grant check comes first. If the fragment is detached, the result is null, no
        // rationale is found, and the system request runs.
        when {
            notGrantedPermissions != null && notGrantedPermissions.isEmpty() ->
                permissionsHelperListener.onPermissionsGranted()
            shouldShowRationale(notGrantedPermissions) -> showRationale()
            else -> performRequestPermissions()
        }
    }

    /**
     * Location callbacks fire below Android S, Bluetooth callbacks from S on.
     */
    interface PermissionsHelperListener {

        fun onPermissionsGranted()

        fun showDeniedDialogLocation() //if permissions were denied

        fun showDeniedDialogBluetooth() //if permissions were denied
        fun showRationaleLocation()

        fun showRationaleBluetooth()
    }

    companion object {

        /**
         * Lets the host recognise this helper's result before passing it to
         * onRequestPermissionResult.
         */
        const val REQ_CODE = 1001
    }
}
