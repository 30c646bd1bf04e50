package com.solvilio.cmbsdk.cameramanager;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.view.WindowManager;

import java.util.Arrays;

/**
 * Factory class for generating instances of camera manager based on context.
 */
public class SolvilioCameraManagerFactory
{
    /**
     * Creates an instance of Camera2SolvilioCameraManager
     *
     * @param context
     *  The current context from activity
     * @return
     *  instance of Camera2SolvilioCameraManager or null.
     */
    private static Camera2SolvilioCameraManager createCamera2Manager(Context context)
    {
        if (context == null)
            return null;

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Resources rs = context.getResources();
        android.hardware.camera2.CameraManager current = (android.hardware.camera2.CameraManager)context.getSystemService(Context.CAMERA_SERVICE);

        return new Camera2SolvilioCameraManager(windowManager, rs, current);
    }


    /**
     * Creates an instance of CameraManager
     *
     * @param context
     *  The current context from activity
     * @return
     *  instance of CameraManager or null.
     */
    private static CameraManager createLegacyManager(Context context)
    {
        if (context == null)
            return null;

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Resources rs = context.getResources();

        return new CameraManager(windowManager, rs);
    }


    /**
     * Determines whether we should use Camera2 on this device.
     *
     * @return
     *  Whether to use Camera2
     */
    private static boolean shouldUseCamera2(Context context)
    {
        // LIMITED and FULL are accepted on every version. LEVEL_3 is only added from API level 24
        // on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // On Android 7+ hardware level 3 is also accepted.
            return hasSupportedHardwareLevel(context,
                    new int[]{CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3});
        }
        else
            return hasSupportedHardwareLevel(context,
                    new int[] { CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL });
    }


    /**
     * @param context
     *  The current context from activity
     * @param allowedHardwareLevels
     *  Camera char hardware levels that allow certain features that our decoder needs.
     * @return
     *  Returns whether the device supports the provided hardware level, or better.
     */
    private static boolean hasSupportedHardwareLevel(Context context,
                                                     int[] allowedHardwareLevels)
    {
        // The decision uses the first camera that faces the configured direction. If none matches,
        // the last camera enumerated is checked instead.
        if (context == null)
            return false;

        android.hardware.camera2.CameraManager manager = (android.hardware.camera2.CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        if (manager == null)
            return false;

        try
        {
            // Find the first camera facing the configured direction.
            String[] cameraIds = manager.getCameraIdList();
            android.hardware.camera2.CameraCharacteristics characteristics = null;

            for (String id : cameraIds)
            {
                characteristics = manager.getCameraCharacteristics(id);
                android.hardware.camera2.CameraCharacteristics.Key<Integer> key =
                        android.hardware.camera2.CameraCharacteristics.LENS_FACING;
                Integer lensFacing = characteristics.get(key);

                if (lensFacing != null &&
                    ((lensFacing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT && CameraManager.USE_FRONT_CAMERA)
                    ||
                    (lensFacing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK && !CameraManager.USE_FRONT_CAMERA)))
                    break;
            }

            // This is null only when the device reports no cameras.
            if (characteristics == null)
                return false;

            // Array of supported levels in increasing order of capability.
            final int[] supportedLevels;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                supportedLevels = new int[] {
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 };
            }
            else
            {
                supportedLevels = new int[] {
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
                        android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL };
            }

            // INFO_SUPPORTED_HARDWARE_LEVEL is unboxed here. A null value would throw a
            // NullPointerException, which the catch below does not handle.
            int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);

            // Check if the level of the device matches or exceeds one of the levels that the
            // engine can support. The assumption here is that the Android API does
            // not return a level with a value that is not in the list above.

            if (Arrays.binarySearch(allowedHardwareLevels, deviceLevel) >= 0)
                return true;

            else
            {
                // supportedLevels is walked in order of capability. The result is true if an
                // allowed level comes before, or is, the device level, and false when the device
                // level is reached first. A level that is not in the list falls through to false.
                for (int supportedLevel : supportedLevels)
                {
                    if (Arrays.binarySearch(allowedHardwareLevels, supportedLevel) >= 0)
                        return true;
                    else if (supportedLevel == deviceLevel)
                    {
                        return false;
                    }
                }
            }
        }
        catch (CameraAccessException | IllegalArgumentException e)
        {
            // ignored, handled below
        }

        // If any other error occurs, return false to be safe.
        return false;
    }


    /**
     * Create the camera manager and returns reference to it.
     * @param context
     *  The current context from activity
     * @return
     *  instance of camera manager that was constructed or null.
     */
    public static SolvilioCameraManager getCameraManager(Context context)
    {
        // The Camera2 manager is used only when the device level passes the check. Otherwise the
        // legacy Camera API manager is used. A null context gives a null manager in both cases.
        if (SolvilioCameraManagerFactory.shouldUseCamera2(context))
            return createCamera2Manager(context);
        else
            return createLegacyManager(context);
    }
}
