package com.solvilio.cmbsdk.cameramanager;

import android.graphics.Point;
import android.hardware.Camera;
import android.view.Display;
import android.view.WindowManager;

import java.util.List;

/**
 * This class chooses the preview size and the preview format.
 */
final class PreviewSizeChooser
{
    /**
     * Current preview size.
     */
    public Point previewSize;

    /**
     * Current preview format.
     */
    private int previewFormat;

    /**
     * Name of the current preview format.
     */
    private String previewFormatName;

    /**
     * Current size of the display.
     */
    private Point displaySize;

    /**
     * Used only to read the display size in initialize.
     */
    private WindowManager windowManager;


    PreviewSizeChooser(WindowManager windowManager)
    {
        this.windowManager = windowManager;
    }


    /**
     * Find the supported preview resolution that best matches the desired size and the
     * display aspect ratio.
     *
     * @param params
     *  The current camera parameters.
     * @param width
     *  The width of the desired resolution
     * @param height
     *  The height of the desired resolution
     * @return
     *  Returns the size whose area is within 10% of the desired area and whose aspect ratio is
     *  closest to the display's. If there is none, the size closest to the desired w and h
     *  arguments is returned.
     */
    private Point findBestPreviewSize(Camera.Parameters params, int width, int height)
    {
        // This looks up the raw size strings, but their values are not used afterward.
        String previewSizeValueString = params.get("preview-size-values");
        if (previewSizeValueString == null)
        {
            previewSizeValueString = params.get("preview-size-value");
        }

        //get the size list
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

        // The first pass keeps the size with the smallest |dw| + |dh| as the fallback. On a tie,
        // the earlier entry wins.
        int closestSizeIndex = -1;
        int smallestDelta = 99999;

        // The display aspect ratio is normalised to at least 1. For example, 1080x1920 gives
        // 1.778.
        float displayAspect = displaySize.x > displaySize.y ? displaySize.x * 1.0f / displaySize.y : displaySize.y * 1.0f / displaySize.x;

        //find appropriate matches (desired h and w)
        for (int ii = 0; ii < previewSizes.size(); ii++)
        {
            int rw = previewSizes.get(ii).width;
            int rh = previewSizes.get(ii).height;
            int delta = Math.abs(previewSizes.get(ii).width - width) + Math.abs(previewSizes.get(ii).height - height);
            if (delta < smallestDelta)
            {
                smallestDelta = delta;
                closestSizeIndex = ii;
            }
        }


        int weirdCaseWidth = width * height;
        int indeedUsedIndex = -1;

        //attempt to find the best matched resolution based on the display orientation
        float minWeirdRatio = 100.f;

        // Area tolerance factor. A size qualifies only when the larger of its area and the desired
        // area, divided by the smaller, is below 1.1.
        double richRatio = 1.1;

        for (int ii = 0; ii < previewSizes.size(); ii++)
        {
            int weirdCaseForThisIter = previewSizes.get(ii).width * previewSizes.get(ii).height;
            float aspectRatio = previewSizes.get(ii).width * 1.f / previewSizes.get(ii).height;
            // Both ratios are expressed as a value of at least 1. For example, a 4:3 size on a
            // 16:9 display gives 1.778 / 1.333 = 1.333, and a perfect match gives 1.0.
            float displayAspectRatio = aspectRatio >= displayAspect ? aspectRatio / displayAspect : displayAspect / aspectRatio;
            float areaRatio = weirdCaseForThisIter >= weirdCaseWidth ? weirdCaseForThisIter * 1.f / weirdCaseWidth : weirdCaseWidth * 1.f / weirdCaseForThisIter;
            if (areaRatio < richRatio && displayAspectRatio < minWeirdRatio)
            {
                minWeirdRatio = displayAspectRatio;
                indeedUsedIndex = ii;
            }
        }

        // The aspect-based choice wins if any size passed the area test. Otherwise the
        // nearest-dimensions size is used. An empty size list leaves index -1 and get(-1) throws.
        closestSizeIndex = indeedUsedIndex == -1 ? closestSizeIndex : indeedUsedIndex;

        return new Point(previewSizes.get(closestSizeIndex).width, previewSizes.get(closestSizeIndex).height);
    }


    /**
     * The maximum preview resolution is determined by returning the supported resolution that
     * has the largest width*height area
     *
     * @param params
     *  The current camera parameters
     */
    public static Point getMaxPreviewSize(Camera.Parameters params)
    {
        // The largest area wins, and on equal areas the first entry is kept. An empty list makes
        // get(-1) throw.
        List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

        int maximumSizeIndex = -1;
        int maximumResolution = 0;

        //find the largest area
        for (int ii = 0; ii < previewSizes.size(); ii++)
        {
            int maxResolution = previewSizes.get(ii).width * previewSizes.get(ii).height;
            if (maxResolution > maximumResolution)
            {
                maximumSizeIndex = ii;
                maximumResolution = maxResolution;
            }
        }

        return new Point(previewSizes.get(maximumSizeIndex).width, previewSizes.get(maximumSizeIndex).height);
    }


    public Point getPreviewSize()
    {
        return previewSize;
    }


    /**
     * This method performs (call once, most likely at the first camera launch - as device specs won't change)
     *  initialize of members commonly used among functions.
     *
     * @param camera
     *  The current camera
     * @param width
     *  The width of the desired preview size.
     * @param height
     *  The height of the desired preview size.
     */
    void initialize(Camera camera, int width, int height)
    {
        // displaySize must be set before findBestPreviewSize, which divides by it. This means
        // initialize has to run before applyPreviewSettings.
        Camera.Parameters params = camera.getParameters();
        previewFormat = params.getPreviewFormat();
        previewFormatName = params.get("preview-format");

        //detect display size
        Display display = windowManager.getDefaultDisplay();
        // Display.getWidth/getHeight give the current orientation's size. The aspect is normalised
        // later, so the order of width and height does not matter.
        displaySize = new Point(display.getWidth(), display.getHeight());

        //find the best preview size
        previewSize = findBestPreviewSize(params, width, height);
    }


    /**
     * This method needs to be called each time the camera is re-launched.
     *
     * @param camera
     *  The current camera that will applied settings.
     * @param width
     *  The width of the desired resolution.
     * @param height
     *  The height of the desired resolution.
     */
    void applyPreviewSettings(Camera camera, int width, int height)
    {
        //CONFIGURE PARAMETERS
        Camera.Parameters params = camera.getParameters();

        //set preview size again (in case was reset)
        previewSize = findBestPreviewSize(params, width, height);
        // The size is recomputed from the current parameters on every launch, so previewSize
        // follows what is set on the camera.
        params.setPreviewSize(previewSize.x, previewSize.y);

        //enable video stabilization if supported
        try
        {
            String supported = params.get("video-stabilization-supported");
            if (supported != null && supported.equalsIgnoreCase("true"))
                if (params.get("video-stabilization") != null)
                    params.set("video-stabilization", "true");
        }
        catch (Exception ex)
        {
            //do nothing
        }

        //set auto focus
        String currentFocusMode = params.getFocusMode();
        try
        {
            // Auto focus mode is tried twice. If both attempts throw, the mode read before is
            // restored.
            List<String> supportedFocusModes = params.getSupportedFocusModes();
            if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        catch (Exception ex)
        {
            //reattempt for one more time
            try
            {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            catch (Exception ex2)
            {
                //else restore focus mode
                params.setFocusMode(currentFocusMode);
            }
        }

        //set camera fps range
        //choose the highest fps range below 60 fps
        try
        {
            List<int[]> supportedPreviewFpsRanges = params.getSupportedPreviewFpsRange();
            int valMax = -1;
            int index = -1;
            for (int ii = 0; ii < supportedPreviewFpsRanges.size(); ii++)
            {
                // 60000 is 60 fps in the API's ×1000 units. The range with the highest maximum
                // below it is chosen. If none qualifies, index stays -1 and the exception is
                // swallowed, leaving the fps range unchanged.
                if (supportedPreviewFpsRanges.get(ii)[1] > valMax && supportedPreviewFpsRanges.get(ii)[1] < 60000)
                {
                    valMax = supportedPreviewFpsRanges.get(ii)[1];
                    index = ii;
                }
            }

            //apply settings
            params.setPreviewFpsRange(supportedPreviewFpsRanges.get(index)[0], supportedPreviewFpsRanges.get(index)[1]);
        }
        catch (Exception ex)
        {
            //do nothing
        }

        //CALL CAMERA SETTINGS
        camera.setParameters(params);
    }
}
