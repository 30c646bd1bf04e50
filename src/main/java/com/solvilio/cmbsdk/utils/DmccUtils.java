package com.solvilio.cmbsdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvilio.cmbsdk.DmccResponse;

import java.nio.charset.Charset;

/**
 * Helpers for reading the binary data of a DmccResponse
 */
public class DmccUtils {
    /**
     * Helper function that retrieves a Bitmap from a DmccResponse.
     *
     * @param dmccResponse DmccResponse containing the image's data in binary format
     * @return Bitmap or null if there was an error
     */
    public static Bitmap retrieveImageFromDmccResponse(DmccResponse dmccResponse) {

        // Android call; a null or undecodable byte array is not checked here, and decodeByteArray
        // returns null when the data is not a decodable image.
        byte[] responseData = dmccResponse.getBinaryData();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving memory at the cost of
        // alpha and colour depth.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        return BitmapFactory.decodeByteArray(responseData, 0, responseData.length, options);
    }

    /**
     * Helper function that retrieves a String from a DmccResponse.
     *
     * @param dmccResponse DmccResponse containing the string's data in binary format
     * @return String decoded with the given charset
     */
    public static String retrieveStringFromDmccResponse(DmccResponse dmccResponse,Charset charset) {
        // The charset must match the one the reader used; a wrong charset garbles text without
        // raising an error.
        return new String(dmccResponse.getBinaryData(),charset);
    }
}
