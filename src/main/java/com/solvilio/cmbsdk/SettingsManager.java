/*
 * Holds one ScannerSettings per Parameter value and turns text commands (a type such as SET or
 * GET, a parameter name and string arguments) into calls on those settings. executeCommand first
 * runs checkCommand, which returns a status code and also records the command type in
 * currentCommandType for the rest of the call, so the two must run in that order. It then routes
 * the device name, the data result type and the paired check-character settings to special
 * handling, and all other parameters to the setting's own processCommand. loadSettings,
 * saveSettings and clearSettings move user-visible values to and from one SharedPreferences file,
 * and applyActiveCodes resets the decoder and re-applies default values.
 */
package com.solvilio.cmbsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.lormebex.BarcodeScanner;

import java.util.ArrayList;
import java.util.Iterator;

class SettingsManager extends SymbologyConfig {
    private final String prefsName = "com.solvilio.cmbsdk_config";
    /**
     * Filled in the constructor in Parameter declaration order and not resized here. Lookups by
     * name walk it linearly.
     */
    final ArrayList settings;
    final private CameraConnector cameraConnector;
    private AccessType currentCommandType;
    private SharedPreferences preferences;

    public SettingsManager(CameraConnector cameraConnector) {
        settings = new ArrayList<ScannerSettings>();
        this.cameraConnector = cameraConnector;
        for (Parameter parameter : Parameter.values()) {
            settings.add(new ScannerSettings(this.cameraConnector, parameter));
        }
    }

    /**
     * Case-insensitive ON and OFF become 1 and 0; anything else goes through Integer.parseInt.
     * Text such as "abc" therefore throws NumberFormatException, which executeCommand turns into
     * "102". For example, ["on", "7"] gives [1, 7].
     */
    private int[] parseValues(String[] values) {
        final int[] result = new int[values.length];
        for (int i = 0; i < values.length; ++i) {
            switch (values[i].toUpperCase()) {
                case "ON":
                    result[i] = 1;
                    break;
                case "OFF":
                    result[i] = 0;
                    break;
                default:
                    result[i] = Integer.parseInt(values[i]);
                    break;
            }
        }
        return result;
    }

    /**
     * The SharedPreferences object is fetched once and cached, so later calls ignore the context
     * passed in.
     */
    private SharedPreferences getPreferences(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        return preferences;
    }

    // returns error
    private String checkCommand(String commandType, String parameter) {
        // An unknown command type clears currentCommandType and returns at once, before any
        // parameter check.
        switch (commandType) {
            case "SET":
                currentCommandType = AccessType.SET;
                break;
            case "GET":
                currentCommandType = AccessType.GET;
                break;
            case "":
                currentCommandType = AccessType.OTHER;
                break;
            default:
                currentCommandType = null;
                return "101";
        }

        ArrayList<String> availableOnlyForUs = new ArrayList<>();
        availableOnlyForUs.add("BATTERY.CHARGE");
        availableOnlyForUs.add("LIVEIMG.MODE");
        availableOnlyForUs.add("LIVEIMG.SEND");

        // These names are refused before any lookup, whatever the command type.
        if (availableOnlyForUs.contains(parameter)) {
            return "501";
        }

        // A SET of the device name returns "61" before the lookup. executeCommand treats that code
        // as a request to handle the quoted name itself.
        if ((currentCommandType == AccessType.SET) && parameter.equals(Parameter.DEVICE_NAME.getName())) {
            return "61";
        }

        ScannerSettings setting = findSetting(parameter);

        if (setting == null) {
            return "101";
        } else {
            // A parameter whose default values are exactly the single value -501 gets the same
            // code as the blocked names above.
            if ((setting.parameter.getDefaultValues() != null) && (setting.parameter.getDefaultValues().length == 1) && (setting.parameter.getDefaultValues()[0] == -501)) {
                return "501";
            }
        }

        // Writability is tested only for SET, so a GET of a read-only parameter passes.
        if ((currentCommandType == AccessType.SET) && !setting.parameter.isWritable()) {
            return "101";
        }

        // "57" marks a SET of the data result type, which executeCommand sends to applyBinaryValue
        // instead of processCommand.
        if ((currentCommandType == AccessType.SET) && parameter.equals(Parameter.DATA_RESULT_TYPE.getName())) {
            return "57";
        }
        return "0";
    }

    /**
     * Treats value as a bit set of output types in which only bits 0 to 4 and bit 7 may be set.
     * The binary string is reversed so that character i is bit i. The mask rebuilt from the
     * allowed bits alone equals value only if no other bit was set. For example, 131 (bits 0, 1
     * and 7) passes, while 32 (bit 5) rebuilds to 0 and returns "102". On success the mask becomes
     * resultsPerFrame and each allowed flag in outputTypeEnabled is overwritten, so a value of 0
     * turns all of them off.
     */
    private String applyBinaryValue(int value) {
        if (value < 0) {
            return "102";
        }

        String binvalue = "" + Integer.toBinaryString(value);
        binvalue = new StringBuilder(binvalue).reverse().toString();

        int count = binvalue.length();
        boolean[] outputTypeMap = new boolean[]{ // true if the bit may be set
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            true,
            false,
            false,
            false
        };
        boolean[] allOfOutputTypesEnabled = new boolean[11];

        // More than 11 digits means a bit at position 11 or higher, beyond the map.
        if (count > 11) {
            return "102";
        }

        int outputTypesBinMask = 0;
        for (int i = 0; i < count; i++) {
            if (outputTypeMap[i]) {
                outputTypesBinMask += ((binvalue.charAt(i) == '1') ? Math.pow(2, i) : 0);
                allOfOutputTypesEnabled[i] = (binvalue.charAt(i) == '1');
            }
        }
        // check if not allowed value is used
        if (outputTypesBinMask != value) {
            return "102";
        }
        // here we're able to apply result types
        cameraConnector.resultsPerFrame = outputTypesBinMask;
        // copy only the allowed output types
        for (int i = 0; i < 11; i++) {
            if (outputTypeMap[i]) {
                cameraConnector.outputTypeEnabled[i] = allOfOutputTypesEnabled[i];
            }
        }
        return "0";
    }

    /**
     * force wipes the whole preferences file. Otherwise only the keys of parameters that are both
     * user-visible and persistent are removed, and other stored keys stay.
     */
    void clearSettings(Context context, boolean force) {
        SharedPreferences preferences = getPreferences(context);
        if (force) {
            preferences.edit().clear().apply();
        } else {
            final SharedPreferences.Editor editor = preferences.edit();
            Iterator iterator = settings.iterator();
            while (iterator.hasNext()) {
                ScannerSettings setting = (ScannerSettings)iterator.next();
                if (setting.parameter.isUserVisible() && setting.parameter.isPersistent()) {
                    editor.remove(setting.parameter.getName());
                }
            }
            editor.apply();
        }
    }

    /**
     * Returns the first setting whose parameter name equals the given name exactly, or null if
     * none does.
     */
    ScannerSettings findSetting(String parameter) {
        Iterator iterator = settings.iterator();
        while (iterator.hasNext()) {
            ScannerSettings setting = (ScannerSettings)iterator.next();
            if (parameter.equals(setting.parameter.getName())) {
                return setting;
            }
        }
        return null;
    }

    /**
     * Only user-visible parameters are read back, and each setting reads its own key.
     */
    void loadSettings(Context context) {
        SharedPreferences preferences = getPreferences(context);
        Iterator iterator = settings.iterator();
        while (iterator.hasNext()) {
            ScannerSettings setting = (ScannerSettings)iterator.next();
            if (setting.parameter.isUserVisible()) {
                setting.loadSettings(preferences);
            }
        }
    }

    /**
     * Before anything is re-applied, the decoder's active codes are cleared and several subcode
     * groups are set to fixed values. With force, parameters stored in the device get their
     * defaults; otherwise persistent parameters do. Each default is sent as a SET with count -1 in
     * place of a user-supplied argument count.
     */
    public void applyActiveCodes(boolean force) {
        // reset the decoder's active codes and subcodes
        BarcodeScanner.MWBsetActiveCodes(0);
        BarcodeScanner.MWBsetActiveSubcodes(4, 5);
        BarcodeScanner.MWBsetActiveSubcodes(256, 0);
        BarcodeScanner.MWBsetActiveSubcodes(16, 15);
        BarcodeScanner.MWBsetActiveSubcodes(32768, 0);
        BarcodeScanner.MWBsetActiveSubcodes(64, 0);
        Iterator iterator = settings.iterator();
        while (iterator.hasNext()) {
            ScannerSettings setting = (ScannerSettings)iterator.next();
            if ((force && setting.parameter.isStoredInDevice()) || (!force && setting.parameter.isPersistent())) {
                setting.processCommand(AccessType.SET, setting.parameter.getDefaultValues(), -1);
            }
        }
    }

    /**
     * Returns a status string. "" signals success on the device name and data result type paths;
     * other commands return whatever processCommand returns.
     */
    public String executeCommand(String commandType, String parameter, String[] params) {
        String errorString = checkCommand(commandType, parameter);
        // "501" and "101" from checkCommand end the command here unchanged.
        if (!"501".equals(errorString) && !"101".equals(errorString)) {
            int paramsCount = 0;
            if (params != null) {
                paramsCount = params.length;
            }

            // A SET must carry at least one argument. GET commands and commands with an empty type
            // may have none, in which case iparams stays null.
            if ((currentCommandType == AccessType.SET) && paramsCount == 0) {
                return "102";
            } else {
                if ("61".equals(errorString)) {
                    // The device name must be a single argument wrapped in double quotes. For
                    // example, an argument of "Scanner 1" with the quotes stores Scanner 1 in
                    // extraInfo; anything else gives "102".
                    if ((paramsCount == 1) && params[0].startsWith("\"") && params[0].endsWith("\"")) {
                        String s = params[0];
                        extraInfo = s.substring(1, s.length() - 1);
                        errorString = "";
                    } else {
                        errorString = "102";
                    }
                } else {
                    int[] iparams = null;
                    try {
                        if ((params != null) && (params.length > 0)) {
                            iparams = parseValues(params);
                        }
                    } catch (NumberFormatException ex) {
                        return "102";
                    }

                    int iParamsCount = 0;
                    if (iparams != null) {
                        iParamsCount = iparams.length;
                    }

                    if ("57".equals(errorString)) {
                        // process binary data here
                        if ((iParamsCount != 1) || ((errorString = this.applyBinaryValue(iparams[0])) == null || "102".equals(errorString))) {
                            return "102";
                        }

                        if ("0".equals(errorString)) {
                            ScannerSettings setting = findSetting(parameter);
                            // The setting stores the accepted mask, read back from
                            // resultsPerFrame.
                            setting.values = new int[]{cameraConnector.resultsPerFrame};
                            errorString = "";
                        }
                    } else {
                        ScannerSettings setting = findSetting(parameter);
                        if (currentCommandType == AccessType.SET) {
                            int[] paramValues;
                            ScannerSettings setting2;
                            // Each check-character setting and its option are set as a pair.
                            // processCommand gets the new value first and the partner setting's
                            // current first value second, while the count passed is still the
                            // number of user arguments. For example, a SET of C11_CHKCHAR to 1
                            // while C11_CHKCHAR_OPTION holds 0 passes [1, 0].
                            if (parameter.equals(Parameter.C11_CHKCHAR.getName())) {
                                paramValues = new int[2];
                                setting2 = this.findSetting(Parameter.C11_CHKCHAR_OPTION.getName());
                                paramValues[0] = iparams[0];
                                paramValues[1] = setting2.values[0];
                                return setting.processCommand(currentCommandType, paramValues, iParamsCount);
                            }

                            if (parameter.equals(Parameter.MSI_CHKCHAR.getName())) {
                                paramValues = new int[2];
                                setting2 = this.findSetting(Parameter.MSI_CHKCHAR_OPTION.getName());
                                paramValues[0] = iparams[0];
                                paramValues[1] = setting2.values[0];
                                return setting.processCommand(currentCommandType, paramValues, iParamsCount);
                            }

                            if (parameter.equals(Parameter.C11_CHKCHAR_OPTION.getName())) {
                                paramValues = new int[2];
                                setting2 = this.findSetting(Parameter.C11_CHKCHAR.getName());
                                paramValues[0] = iparams[0];
                                paramValues[1] = setting2.values[0];
                                return setting.processCommand(currentCommandType, paramValues, iParamsCount);
                            }

                            if (parameter.equals(Parameter.MSI_CHKCHAR_OPTION.getName())) {
                                paramValues = new int[2];
                                setting2 = this.findSetting(Parameter.MSI_CHKCHAR.getName());
                                paramValues[0] = iparams[0];
                                paramValues[1] = setting2.values[0];
                                return setting.processCommand(currentCommandType, paramValues, iParamsCount);
                            }
                        }

                        // Reached for GET commands, commands with an empty type and every other
                        // SET. iparams may be null here, with a count of 0.
                        errorString = setting.processCommand(currentCommandType, iparams, iParamsCount);
                    }
                }
                return errorString;
            }
        } else {
            return errorString;
        }
    }

    void saveSettings(Context context) {
        SharedPreferences preferences = getPreferences(context);
        Iterator iterator = settings.iterator();

        while (iterator.hasNext()) {
            ScannerSettings setting = (ScannerSettings)iterator.next();
            if (setting.parameter.isUserVisible()) {
                setting.saveSettings(preferences);
            }
        }
    }
}
