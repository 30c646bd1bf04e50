package com.solvilio.cmbsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Class that helps to detect installed MXConnect apps.
 */
public final class MXHelper {

    /**
     * Package name for the main MXConnect app.
     */
    private static final String MX_CONNECT_PACKAGE = "com.solvilio.mxconnect";

    /**
     * Package name for the MXConnect app configuration tool.
     */
    private static final String MX_CONFIG_TEST_PACKAGE = "com.solvilio.mxconnect.appconfigtest";

    /**
     * Action sent by MXConnect on attach.
     */
    public final static String ACTION_MX_ATTACHED = "com.solvilio.mxconnect.action.MX_ATTACHED";

    /**
     * Action sent by MXConnect on detach.
     */
    public final static String ACTION_MX_DETACHED = "com.solvilio.mxconnect.action.MX_DETACHED";

    /**
     * Indicates whether a reader is available on the MX.
     */
    public static final String READER_AVAILABLE = "com.solvilio.mxconnect.status.READER_AVAILABLE";

    /**
     * Returns whether or not the MXConnect configuration tool app is installed.
     *
     * @param context The context.
     * @return true if the app is installed, otherwise false.
     */
    static boolean isAppConfigTestInstalled(Context context) {
        return isServiceAvailable(context, MX_CONFIG_TEST_PACKAGE);
    }

    /**
     * Checks for the service component in the given package. Availability is resolved through
     * PackageManager, not by checking that the package is installed.
     */
    private static boolean isServiceAvailable(Context context, String packageName) {

        ComponentName component = new ComponentName(packageName, "com.solvilio.mxconnect.service.MXConnectService");
        Intent intent = new Intent();
        intent.setComponent(component);

        // Returns true when at least one service matches the explicit component.
        return (context.getPackageManager().queryIntentServices(intent, 0).size() > 0);
    }

    /**
     * Returns whether or not the MXConnect app is installed.
     *
     * @param context The context.
     * @return true if the app is installed, otherwise false.
     */
    static boolean isMainAppInstalled(Context context) {
        return isServiceAvailable(context, MX_CONNECT_PACKAGE);
    }

    /**
     * Returns the appropriate MXConnect application ID that is currently present on the device.
     *
     * @param context The context.
     * @return The application ID, or `null` if none of the MXConnect applications are present on the device.
     */
    public static String getMXConnectApplicationId(Context context) {
        // The main app wins when both are installed; the config test package is checked only after
        // it.
        if (isMainAppInstalled(context)) {
            return MX_CONNECT_PACKAGE;
        } else if (isAppConfigTestInstalled(context)) {
            return MX_CONFIG_TEST_PACKAGE;
        } else {
            return null;
        }
    }

    /**
     * Returns whether or not any MXConnect app is installed.
     *
     * @param context The context.
     * @return true if any MXConnect app is installed, otherwise false.
     */
    public static boolean isMXConnectInstalled(Context context) {
        return isMainAppInstalled(context) || isAppConfigTestInstalled(context);
    }


}
