/*
 * Holds one scanner setting, identified by a Parameter, and translates GET, SET and OTHER commands
 * for it into calls on the statically imported BarcodeScanner library and into fields of the
 * shared CameraConnector. processCommand picks a branch by the parameter's ordinal, using
 * consecutive symbolMasks entries as range bounds, then checks the argument count and ranges and
 * returns reply text: "" on success or when nothing matches, ON/OFF or numbers for reads, and
 * codes such as 102, 101, 104 or 501 otherwise. Each accepted SET stores its arguments in values,
 * which saveSettings writes to SharedPreferences as a space-separated string; loadSettings reads
 * that string back and replays it through processCommand with a count of -1. DEVICE_NAME persists
 * the extraInfo text instead, and MULTICODE_MAX_NUMBER_OF_CODES keeps one key per limit index.
 */
package com.solvilio.cmbsdk;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.solvilio.cmbsdk.cameramanager.SolvilioCameraManager;

import java.util.ArrayList;
import java.util.Arrays;

import static com.lormebex.BarcodeScanner.*;

/**
 * Each instance pairs one Parameter with the connector it configures; symbolMasks, featureMasks,
 * extraMasks, groupMasks, extraInfo, libraryVersion and processorCount are used here but declared
 * outside this class.
 */
class ScannerSettings extends SymbologyConfig {
    /**
     * Shared scan state that many SET branches write into and several GET branches read back, so a
     * change made here is seen by everything holding the same connector.
     */
    private final CameraConnector connector;
    /**
     * Fixed for the object's lifetime; its ordinal chooses the processCommand group, and
     * getCodes() supplies the code, subcode or flag passed to the library calls.
     */
    final Parameter parameter;
    /**
     * Last accepted argument array, read by GET branches that echo settings and by saveSettings.
     * Assignments below store the caller's args array itself rather than a copy.
     */
    int[] values;

    /**
     * Codes whose own on/off state follows their subcodes in setSubcodeEnabled. The raw list holds
     * boxed Integers, so contains(code) autoboxes the int argument and compares by value.
     */
    private final ArrayList subcodeCodes = new ArrayList<>(Arrays.asList(256, 32768, 64));

    ScannerSettings(CameraConnector connector, Parameter parameter) {
        this.connector = connector;
        this.parameter = parameter;
        // Starting from the defaults gives GET and saveSettings something to format before any SET
        // has run.
        this.values = parameter.getDefaultValues();
    }

    /**
     * Joins values with single spaces, e.g. {1, 4, 20} gives "1 4 20"; null or empty values give
     * an empty string. applyString splits this same format back apart.
     */
    private String valuesToString() {
        StringBuilder stringBuilder = new StringBuilder();

        if (values != null && values.length > 0) {
            stringBuilder.append(values[0]);
            for (int i = 1; i < values.length; i++) {
                stringBuilder.append(" ").append(values[i]);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Every bit of code must be set in the active mask, e.g. code 6 against mask 4 gives 4 & 6 =
     * 4, which is not 6, so the answer is false.
     */
    private boolean isCodeActive(int code) {
        int activeCodes = MWBgetActiveCodes();
        return (activeCodes & code) == code;
    }

    /**
     * Same all-bits test as isCodeActive, applied to the subcode mask read for one code.
     */
    private boolean isSubcodeActive(int code, int subcode) {
        int activeSubcodes = MWBgetActiveSubcodes(code);
        return (activeSubcodes & subcode) == subcode;
    }

    /**
     * Toggles the subcode first, then, for codes listed in subcodeCodes, keeps the parent in step:
     * enabling always enables the parent, while disabling turns it off only once no subcode
     * remains active. Codes outside the list keep their parent state as it was.
     */
    public void setSubcodeEnabled(int code, int subcode, boolean enable) {
        if (enable) {
            MWBenableSubcode(code, subcode);
        } else {
            MWBdisableSubcode(code, subcode);
        }

        if (subcodeCodes.contains(code)) {
            if (enable) {
                MWBenableCode(code);
            } else {
                // Read after the disable call above, so the mask already excludes the subcode just
                // removed.
                int activeSubcodes = MWBgetActiveSubcodes(code);
                if (activeSubcodes == 0) {
                    MWBdisableCode(code);
                }
            }
        }
    }

    /**
     * Restores a persisted string by splitting on single spaces and parsing each token, e.g. "1 4
     * 20" becomes {1, 4, 20}, then sends it as a SET. A null or empty string is ignored; a token
     * that is not an integer makes Integer.parseInt throw NumberFormatException, which is not
     * caught here.
     */
    private void applyString(String s) {
        if (!TextUtils.isEmpty(s)) {
            String[] vals = s.split(" ");
            int[] i = new int[vals.length];
            for (int j = 0; j < vals.length; j++) {
                i[j] = Integer.parseInt(vals[j]);
            }

            // A count of -1 passes every argument-count check in the SET branches, so restored
            // arrays are held only to the value ranges.
            processCommand(AccessType.SET, i, -1);
        }
    }

    /**
     * True only when all bits of flag are present in the code's flag mask.
     */
    public final boolean hasFlag(int code, int flag) {
        return (MWBgetFlags(code) & flag) == flag;
    }

    /**
     * Clears each mask in turn; the check-character options use it to reset a whole group before
     * enabling one member.
     */
    public static void disableFlags(int code, int[] flags) {
        for (int mask : flags) {
            MWBdisableFlag(code, mask);
        }
    }

    /**
     * Replays this parameter's stored string through applyString. MULTICODE_MAX_NUMBER_OF_CODES
     * reads one key per index 0 to 5, skipping 4, matching what saveSettings writes; each stored
     * string begins with its index, so "2 3" replays as setting qrLimit to 3.
     */
    void loadSettings(SharedPreferences sharedPreferences) {
        if (parameter == Parameter.MULTICODE_MAX_NUMBER_OF_CODES) {
            // Index 0 is replayed first so maxResultCount is in place before indices 1, 2, 3 and
            // 5, whose SET rejects a limit above it with 104.
            for (int i = 0; i <= 5; i++) {
                if (i != 4) {
                    applyString(sharedPreferences.getString(parameter.getName() + "_" + i, null));
                }
            }
        } else if (parameter == Parameter.DEVICE_NAME) {
            // The name is restored directly into extraInfo, not through processCommand, and the
            // current value is kept when no key is stored.
            extraInfo = sharedPreferences.getString(parameter.getName(), extraInfo);
        } else {
            // A missing key yields null, which applyString ignores, so values keeps its defaults.
            applyString(sharedPreferences.getString(parameter.getName(), null));
        }
    }

    /**
     * Persists the current state with apply(), which commits the edit asynchronously. The text is
     * extraInfo for DEVICE_NAME and the joined values for everything else.
     */
    void saveSettings(SharedPreferences sharedPreferences) {
        String string = Parameter.DEVICE_NAME.getName().equals(parameter.getName()) ? extraInfo : valuesToString();
        if (parameter == Parameter.MULTICODE_MAX_NUMBER_OF_CODES) {
            // The multicode limits are read from the connector rather than values, since values
            // holds only the last pair set; each key stores "index limit" so loadSettings can
            // replay it as a two-argument SET.
            sharedPreferences.edit().putString(parameter.getName() + "_0", "0 " + connector.maxResultCount)
                    .putString(parameter.getName() + "_1", "1 " + connector.dataMatrixLimit)
                    .putString(parameter.getName() + "_2", "2 " + connector.qrLimit)
                    .putString(parameter.getName() + "_3", "3 " + connector.oneDLimit)
                    .putString(parameter.getName() + "_5", "5 " + connector.dotCodeLimit)
                    .apply();
        } else {
            // One key named after the parameter; an empty values array is saved as an empty
            // string, which loadSettings then skips.
            sharedPreferences.edit().putString(parameter.getName(), string).apply();
        }
    }

    /**
     * Dispatches one command for this parameter and returns its reply text. The ordinal selects a
     * group bounded by consecutive symbolMasks entries, e.g. an ordinal at least symbolMasks[2]
     * and below symbolMasks[3] lands in the length group. A count above 0 with a GET is answered
     * with 102, and -1 is the count applyString passes. Within a group the reply is "" on success
     * or when no case matches, and 102 for a wrong count or out-of-range value.
     */
    public String processCommand(AccessType access, int[] args, int argsCount) {
        // First group: plain symbology switches. Most map to one code, but when getCodes()[0]
        // equals 64 the pair is handled as a code and subcode.
        if (this.parameter.ordinal() >= 0 && symbolMasks[0] > this.parameter.ordinal()) {
            if (access == AccessType.GET) {
                if (argsCount > 0) {
                    return "102";
                }

                // GET answers ON only when the code, or for 64 the subcode under it, is fully set
                // in the active mask read from the library.
                if (this.parameter.getCodes()[0] == 64) {
                    return isSubcodeActive(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) ? "ON" : "OFF";
                } else {
                    return isCodeActive(this.parameter.getCodes()[0]) ? "ON" : "OFF";
                }
            }

            // SET takes one argument (or the -1 replay); only args[0] is used, where 1 enables and
            // any other value disables.
            if (access == AccessType.SET) {
                if (argsCount != -1 && argsCount != 1) {
                    return "102";
                } else {
                    if (this.parameter.getCodes()[0] == 64) {
                        setSubcodeEnabled(this.parameter.getCodes()[0], this.parameter.getCodes()[1], args[0] == 1);
                    } else if (args[0] == 1) {
                        MWBenableCode(this.parameter.getCodes()[0]);
                    } else {
                        MWBdisableCode(this.parameter.getCodes()[0]);
                    }

                    // Recorded for saveSettings; GET in this group reads the library instead of
                    // values.
                    this.values = args;

                    return "";
                }
            }

            return "";
        } else if (this.parameter.ordinal() >= symbolMasks[0] && symbolMasks[1] > this.parameter.ordinal()) {
            if (access == AccessType.GET) {
                if (argsCount > 0) {
                    return "102";
                } else {
                    return isSubcodeActive(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) ? "ON" : "OFF";
                }
            } else if (access == AccessType.SET) {
                if (argsCount != -1 && argsCount != 1) {
                    return "102";
                } else {
                    // Goes through setSubcodeEnabled, so the parent code follows only when it is
                    // listed in subcodeCodes.
                    setSubcodeEnabled(this.parameter.getCodes()[0], this.parameter.getCodes()[1], args[0] == 1);

                    this.values = args;

                    return "";
                }
            }

            return "";
        } else if (this.parameter.ordinal() >= symbolMasks[1] && symbolMasks[2] > this.parameter.ordinal()) {
            if (access == AccessType.GET) {
                if (argsCount > 0) {
                    return "102";
                }

                switch (this.parameter) {
                    case C11_CHKCHAR_OPTION:
                    case MSI_CHKCHAR_OPTION:
                        // The check-character options echo the stored selection index rather than
                        // reading the flags back.
                        return String.valueOf(this.values[0]);
                    case UPC_EAN_SUPPLEMENT:
                        return valuesToString();
                    case I2O5_CHKCHAR:
                    case C39_CHKCHAR:
                    case C39_ASCII:
                    case C93_ASCII:
                        // ON only when every bit of getCodes()[1] is set in the code's flags.
                        return hasFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) ? "ON" : "OFF";
                    default:
                        return "";
                }
            } else if (access == AccessType.SET) {
                if (argsCount == -1 || argsCount == 1) {

                    switch (this.parameter) {
                        case MSI_CHKCHAR_OPTION:
                            // args[0] selects one of featureMasks. All of them are cleared first
                            // so only the chosen one can remain set. The mask is enabled unless a
                            // second argument is present and is not 1.
                            if (0 <= args[0] && 5 >= args[0]) {
                                disableFlags(this.parameter.getCodes()[0], featureMasks);
                                if (args.length < 2 || args[1] == 1) {
                                    MWBenableFlag(this.parameter.getCodes()[0], featureMasks[args[0]]);
                                }
                                // values keeps the optional second argument as well, so a restore
                                // replays both.
                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        // Same clear-then-enable pattern as the MSI option but using extraMasks,
                        // and only indices 0 and 1 are accepted.
                        case C11_CHKCHAR_OPTION:
                            if (args[0] == 0 || args[0] == 1) {
                                disableFlags(this.parameter.getCodes()[0], extraMasks);
                                if (args.length < 2 || args[1] == 1) {
                                    MWBenableFlag(this.parameter.getCodes()[0], extraMasks[args[0]]);
                                }
                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        case UPC_EAN_SUPPLEMENT:
                            // Any value from 1 to 4 clears flag 1 on the code and 0 sets it; the
                            // chosen number itself is kept only in values for GET to echo.
                            if (0 <= args[0] && 4 >= args[0]) {
                                if (args[0] > 0) {
                                    MWBdisableFlag(this.parameter.getCodes()[0], 1);
                                } else {
                                    MWBenableFlag(this.parameter.getCodes()[0], 1);
                                }

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        case I2O5_CHKCHAR:
                        case C39_CHKCHAR:
                        case C39_ASCII:
                        case C93_ASCII:
                            // A single flag given by getCodes()[1]; args[0] == 1 sets it and
                            // anything else clears it.
                            if (args[0] == 1) {
                                MWBenableFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]);
                            } else {
                                MWBdisableFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]);
                            }

                            this.values = args;
                            return "";
                        default:
                            return "";
                    }
                } else {
                    return "102";
                }
            }

            return "";
        } else if (this.parameter.ordinal() >= symbolMasks[2] && symbolMasks[3] > this.parameter.ordinal()) {
            if (access == AccessType.GET) {
                if (argsCount <= 0) {
                    // Formats values as e.g. {1, 4, 20} gives "ON 4 20"; values[1] and values[2]
                    // are read, so the stored array must hold three entries.
                    return (this.values[0] == 1 ? "ON" : "OFF") + " " + this.values[1] + " " + this.values[2];
                } else {
                    return "102";
                }
            } else {
                if (access == AccessType.SET) {
                    if (argsCount != -1 && argsCount != 3) {
                        return "102";
                    }

                    // Both bounds must lie in 2..50 with the maximum not below the minimum, so {1,
                    // 4, 20} passes and {1, 30, 20} returns 102. The check applies even when
                    // args[0] turns the limit off.
                    if (args[1] < 2 || 50 < args[1] ||
                            args[2] < args[1] || 50 < args[2]) {
                        return "102";
                    }

                    // A first argument of 1 sends the requested minimum length to the library.
                    // Otherwise a minimum of 0 is used. The maximum is kept only in values.
                    if (args[0] == 1) {
                        MWBsetMinLength(this.parameter.getCodes()[0], args[1]);
                    } else {
                        MWBsetMinLength(this.parameter.getCodes()[0], 0);
                    }

                    this.values = args;

                    return "";
                }

                return "";
            }
        } else if (this.parameter.ordinal() >= symbolMasks[3] && symbolMasks[4] > this.parameter.ordinal()) {
            if (access == AccessType.GET) {
                if (argsCount <= 0) {
                    switch (this.parameter) {
                        case DECODER_EFFORT:
                        case DECODER_1D_SYMBOLORIENTATION:
                            return valuesToString();
                        case DEVICE_FIRMWARE_VER:
                            // Reported from libraryVersion rather than from values.
                            return libraryVersion;
                        default:
                            return "";
                    }
                } else {
                    return "102";
                }
            } else if (access == AccessType.SET) {
                // SET here has no shared count check; each case checks its own.
                switch (this.parameter) {
                    case DEVICE_FIRMWARE_VER:
                        // Cannot be set; 101 is returned whatever the arguments.
                        return "101";
                    case DECODER_EFFORT:
                        if (argsCount == -1 || argsCount == 1) {
                            if (1 <= args[0] && 5 >= args[0]) {
                                // The accepted level 1..5 is copied to connector.batchLimit as
                                // well as passed to MWBsetLevel.
                                connector.batchLimit = args[0];
                                MWBsetLevel(args[0]);

                                this.values = args;

                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case DECODER_1D_SYMBOLORIENTATION:
                        if (argsCount == -1 || argsCount == 1) {
                            if (0 <= args[0] && 3 >= args[0]) {
                                // args[0] in 0..3 indexes groupMasks; values keeps the index, not
                                // the mask.
                                MWBsetDirection(groupMasks[args[0]]);

                                this.values = args;

                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    default:
                        return "";
                }
            }

            return "";
        } else if (this.parameter.ordinal() >= symbolMasks[4] && symbolMasks[5] > this.parameter.ordinal()) {
            if (access == AccessType.GET) {
                switch (this.parameter) {
                    case TRIGGER_TYPE:
                    case LIGHT_AIMER:
                    case LIGHT_AIMER_TIMEOUT:
                    case IMAGE_FORMAT:
                    case IMAGE_QUALITY:
                    case IMAGE_SIZE:
                    case DATA_RESULT_TYPE:
                    case DEVICE_ID:
                    case COM_DMCC_RESPONSE:
                    case COM_DMCC_HEADER:
                    case MULTICODE_ALLOW_REREAD:
                    case FOCUS_FOCUSTIME:
                    case DECODER_MAX_SCAN_TIMEOUT:
                    case BEEP_GOOD:
                        // These echo values, so GET shows the last accepted SET or the defaults,
                        // not the live connector fields.
                        if (argsCount <= 0) {
                            return valuesToString();
                        } else {
                            return "102";
                        }
                    case LIGHT_INTERNAL_ENABLE:
                        if (argsCount <= 0) {
                            CameraConnector cameraConnector = this.connector;
                            int type = cameraConnector.cameraType;

                            // Camera types other than 0 and 2 always answer ON; for 0 and 2 the
                            // answer comes from debugMode once started and from
                            // frontCameraPreferred before that.
                            if (type != 0 && type != 2) {
                                return "ON";
                            }

                            if (cameraConnector.started) {
                                return cameraConnector.debugMode ? "ON" : "OFF";
                            } else {
                                return cameraConnector.frontCameraPreferred ? "ON" : "OFF";
                            }
                        } else {
                            return "102";
                        }
                    case DEVICE_SERIAL_NUMBER:
                        if (argsCount <= 0) {
                            // A null device ID gives "N/A".
                            return MWBgetDeviceID() != null ? MWBgetDeviceID() : "N/A";
                        } else {
                            return "102";
                        }
                    case DEVICE_TYPE:
                        if (argsCount <= 0) {
                            return "MX-Mobile";
                        } else {
                            return "102";
                        }
                    case DEVICE_NAME:
                        if (argsCount <= 0) {
                            // When no name is set, one is built as "MX-" plus the last six
                            // characters of the device ID, e.g. an ID ending in "A1B2C3" gives
                            // "MX-A1B2C3", and cached in extraInfo for later reads.
                            if (TextUtils.isEmpty(extraInfo) && MWBgetDeviceID() != null) {
                                extraInfo = "MX-" + MWBgetDeviceID().substring(MWBgetDeviceID().length() - 6);
                            }
                            return extraInfo;
                        } else {
                            return "102";
                        }
                    case SYMBOL_MICROPDF417:
                        if (argsCount <= 0) {
                            return isSubcodeActive(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) ? "ON" : "OFF";
                        } else {
                            return "102";
                        }
                    case MULTICODE_NUMBER_OF_CODES:
                        if (argsCount <= 0) {
                            // Reads the live connector count, not values.
                            return String.valueOf(connector.maxResultCount);
                        } else {
                            return "102";
                        }
                    case MULTICODE_ALLOW_PARTIAL:
                        if (argsCount <= 0) {
                            return this.values[0] == 1 ? "ON" : "OFF";
                        } else {
                            return "102";
                        }
                    case MULTICODE_MAX_NUMBER_OF_CODES:
                        // Unlike other GETs this one takes one argument selecting which limit to
                        // report: 0 the overall count, 1, 2, 3 and 5 the connector's
                        // dataMatrixLimit, qrLimit, oneDLimit and dotCodeLimit; 4 and anything
                        // else give 102.
                        if (argsCount != -1 && argsCount != 1) {
                            return "102";
                        }
                        switch (args[0]) {
                            case 0:
                                return String.valueOf(connector.maxResultCount);
                            case 1:
                                return String.valueOf(connector.dataMatrixLimit);
                            case 2:
                                return String.valueOf(connector.qrLimit);
                            case 3:
                                return String.valueOf(connector.oneDLimit);
                            case 5:
                                return String.valueOf(connector.dotCodeLimit);
                            default:
                                return "102";
                        }
                    case SYMBOL_TELEPEN:
                        if (argsCount <= 0) {
                            return isCodeActive(this.parameter.getCodes()[0]) ? "ON" : "OFF";
                        } else {
                            return "102";
                        }
                    default:
                        return "";
                }
            } else if (access == AccessType.SET) {
                switch (this.parameter) {
                    case TRIGGER_TYPE:
                        if (argsCount == -1 || argsCount == 1) {
                            // Only 2 and 5 are accepted; the value goes to
                            // connector.operationMode.
                            if (args[0] != 2 && args[0] != 5) {
                                return "102";
                            } else {
                                connector.operationMode = args[0];

                                this.values = args;

                                return "";
                            }
                        } else {
                            return "102";
                        }
                    case LIGHT_INTERNAL_ENABLE:
                        if (argsCount == -1 || argsCount == 1) {
                            CameraConnector cameraConnector = this.connector;
                            int type = cameraConnector.cameraType;
                            // Only camera types 0 and 2 change anything; other types still store
                            // values and return "". Before the camera starts the choice is kept in
                            // frontCameraPreferred, afterwards it is handed to
                            // schedulePreviewState.
                            if (type == 0 || type == 2) {
                                if (!cameraConnector.started) {
                                    cameraConnector.frontCameraPreferred = args[0] == 1;
                                } else {
                                    cameraConnector.schedulePreviewState(args[0] == 1);
                                }
                            }

                            this.values = args;

                            return "";
                        } else {
                            return "102";
                        }
                    // The aimer settings are range-checked and stored only in values; no connector
                    // field or library call is touched.
                    case LIGHT_AIMER:
                        if (argsCount == -1 || argsCount == 1) {
                            if (args[0] != 0 && args[0] != 1) {
                                return "102";
                            } else {
                                this.values = args;
                                return "";
                            }
                        } else {
                            return "102";
                        }
                    case LIGHT_AIMER_TIMEOUT:
                        if (argsCount == -1 || argsCount == 1) {
                            // Accepts 0..600 inclusive; the value is kept only in values.
                            if (0 > args[0] || 600 < args[0]) {
                                return "102";
                            } else {
                                this.values = args;
                                return "";
                            }
                        } else {
                            return "102";
                        }
                    case IMAGE_FORMAT:
                        if (argsCount == -1 || argsCount == 1) {
                            if (0 <= args[0] && 2 >= args[0]) {
                                connector.imageFormat = args[0];

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case IMAGE_QUALITY:
                        if (argsCount == -1 || argsCount == 1) {
                            if (0 <= args[0] && 100 >= args[0]) {
                                connector.jpegQuality = args[0];

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case IMAGE_SIZE:
                        if (argsCount == -1 || argsCount == 1) {
                            if (0 <= args[0] && 3 >= args[0]) {
                                connector.imageScale = args[0];

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case DATA_RESULT_TYPE:
                    case DEVICE_SERIAL_NUMBER:
                    case DEVICE_TYPE:
                        // Read-only entries: 101 whatever the arguments.
                        return "101";
                    case DEVICE_ID:
                        if (argsCount == -1 || argsCount == 1) {
                            // Stored with no range check and used nowhere else in this class.
                            this.values = args;
                            return "";
                        } else {
                            return "102";
                        }
                    case DEVICE_NAME:
                        // Only the -1 count is accepted, and it rebuilds the name from the device
                        // ID, or empties it, instead of using args; any other count returns 101.
                        // The saved name comes back through loadSettings, which does not use this
                        // path.
                        if (argsCount == -1) {
                            if (MWBgetDeviceID() != null) {
                                extraInfo = "MX-" + MWBgetDeviceID().substring(MWBgetDeviceID().length() - 6);
                            } else {
                                extraInfo = "";
                            }
                            return "";
                        }
                        return "101";
                    case COM_DMCC_RESPONSE:
                        if (argsCount == -1 || argsCount == 1) {
                            if (0 <= args[0] && 2 >= args[0]) {
                                connector.outputFormat = args[0];

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case COM_DMCC_HEADER:
                        if (argsCount == -1 || argsCount == 1) {
                            if (0 <= args[0] && 2 >= args[0]) {
                                connector.includeIndex = args[0];

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case SYMBOL_MICROPDF417:
                        if (argsCount == -1 || argsCount == 1) {
                            // Goes through setSubcodeEnabled, so the parent code follows only when
                            // it is listed in subcodeCodes.
                            setSubcodeEnabled(this.parameter.getCodes()[0], this.parameter.getCodes()[1], args[0] == 1);

                            this.values = args;

                            return "";
                        } else {
                            return "102";
                        }
                    case MULTICODE_NUMBER_OF_CODES:
                        if (argsCount == -1 || argsCount == 1) {
                            // The overall count 1..255 also caps each per-type limit, e.g. with
                            // qrLimit 10 a new count of 4 lowers qrLimit to 4; limits are never
                            // raised here.
                            if (1 <= args[0] && 255 >= args[0]) {
                                connector.maxResultCount = args[0];

                                if (connector.dataMatrixLimit > connector.maxResultCount) {
                                    connector.dataMatrixLimit = connector.maxResultCount;
                                }
                                if (connector.qrLimit > connector.maxResultCount) {
                                    connector.qrLimit = connector.maxResultCount;
                                }
                                if (connector.oneDLimit > connector.maxResultCount) {
                                    connector.oneDLimit = connector.maxResultCount;
                                }
                                if (connector.dotCodeLimit > connector.maxResultCount) {
                                    connector.dotCodeLimit = connector.maxResultCount;
                                }

                                // Flag 256 on code 0 is set only when more than one result is
                                // allowed, and cleared for a count of 1.
                                if (args[0] > 1) {
                                    MWBenableFlag(0, 256);
                                } else {
                                    MWBdisableFlag(0, 256);
                                }

                                this.values = args;

                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case MULTICODE_ALLOW_PARTIAL:
                        if (argsCount == -1 || argsCount == 1) {
                            // args[0] == 1 sets allowPartialBatch; GET echoes values[0] rather
                            // than this field.
                            connector.allowPartialBatch = args[0] == 1;

                            this.values = args;

                            return "";
                        } else {
                            return "102";
                        }
                    case MULTICODE_ALLOW_REREAD:
                        if (argsCount == -1 || argsCount == 1) {
                            if (0 <= args[0] && 100 >= args[0]) {
                                // 0..100 goes to connector.duplicateWindow; GET echoes values.
                                connector.duplicateWindow = args[0];

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case MULTICODE_MAX_NUMBER_OF_CODES:
                        if (argsCount == -1 || argsCount == 2) {
                            // args is {index, limit}, with index 0..5 and limit 0..255; index 0
                            // with limit 0 is refused so the overall count stays at least 1. Index
                            // 4 passes this check but reaches the default case and returns 102.
                            if (0 > args[0] || 5 < args[0] || 0 > args[1] || 255 < args[1] || (args[0] == 0 && args[1] == 0)) {
                                return "102";
                            } else {
                                switch (args[0]) {
                                    case 0:
                                        // Index 0 repeats the MULTICODE_NUMBER_OF_CODES logic: it
                                        // caps every per-type limit and toggles flag 256.
                                        connector.maxResultCount = args[1];

                                        if (connector.dataMatrixLimit > connector.maxResultCount) {
                                            connector.dataMatrixLimit = connector.maxResultCount;
                                        }
                                        if (connector.qrLimit > connector.maxResultCount) {
                                            connector.qrLimit = connector.maxResultCount;
                                        }
                                        if (connector.oneDLimit > connector.maxResultCount) {
                                            connector.oneDLimit = connector.maxResultCount;
                                        }
                                        if (connector.dotCodeLimit > connector.maxResultCount) {
                                            connector.dotCodeLimit = connector.maxResultCount;
                                        }

                                        if (args[1] > 1) {
                                            MWBenableFlag(0, 256);
                                        } else {
                                            MWBdisableFlag(0, 256);
                                        }

                                        this.values = args;
                                        return "";
                                    case 1:
                                        // A per-type limit above the overall count returns 104
                                        // rather than 102, e.g. {1, 8} while maxResultCount is 5.
                                        if (args[1] <= connector.maxResultCount) {
                                            connector.dataMatrixLimit = args[1];

                                            this.values = args;
                                            return "";
                                        } else {
                                            return "104";
                                        }
                                    case 2:
                                        if (args[1] <= connector.maxResultCount) {
                                            connector.qrLimit = args[1];

                                            this.values = args;
                                            return "";
                                        } else {
                                            return "104";
                                        }
                                    case 3:
                                        if (args[1] <= connector.maxResultCount) {
                                            connector.oneDLimit = args[1];

                                            this.values = args;
                                            return "";
                                        } else {
                                            return "104";
                                        }
                                    case 5:
                                        if (args[1] <= connector.maxResultCount) {
                                            connector.dotCodeLimit = args[1];

                                            this.values = args;
                                            return "";
                                        } else {
                                            return "104";
                                        }
                                    default:
                                        return "102";
                                }
                            }
                        } else {
                            return "102";
                        }
                    case FOCUS_FOCUSTIME:
                        if (argsCount == -1 || argsCount == 1) {
                            // Accepts 0..10 seconds; 3 becomes 3000 ms, written both to the static
                            // REFOCUSING_DELAY and to connector.imageTimeoutMs.
                            if ( 0 <= args[0] && 10 >= args[0]) {
                                // to milliseconds
                                SolvilioCameraManager.REFOCUSING_DELAY = connector.imageTimeoutMs = args[0] * 1000;

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case DECODER_MAX_SCAN_TIMEOUT:
                        if (argsCount == -1 || argsCount == 1) {
                            // Accepts 0..120 seconds, so at most 120000 ms is stored in
                            // connector.initialTimeoutMs.
                            if ( 0 <= args[0] && 120 >= args[0]) {
                                // time in seconds
                                connector.initialTimeoutMs = args[0] * 1000;

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case SYMBOL_TELEPEN:
                        if (argsCount == -1 || argsCount == 1) {
                            if (args[0] == 1) {
                                MWBenableCode(this.parameter.getCodes()[0]);
                            } else {
                                MWBdisableCode(this.parameter.getCodes()[0]);
                            }
                            this.values = args;

                            return "";
                        } else {
                            return "102";
                        }
                    case BEEP_GOOD:
                        if (argsCount == -1 || argsCount == 2) {
                            // Two arguments: a beep count of 0..3 and a tone of 0..2, both
                            // required to be in range before either is stored.
                            if (0 <= args[0] && 3 >= args[0] && 0 <= args[1] && 2 >= args[1]) {
                                connector.beepCount = args[0];
                                connector.beepTone = args[1];

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    default:
                        return "";
                }
            } else if (access == AccessType.OTHER) {
                // OTHER access answers 501 for TRIGGER and BEEP; any other parameter falls through
                // to the "" below.
                switch (this.parameter) {
                    case TRIGGER:
                    case BEEP:
                        return "501";
                }
            }

            return "";
        } else if (this.parameter.ordinal() >= symbolMasks[5] && symbolMasks[6] > this.parameter.ordinal()) {
            if (access == AccessType.GET) {
                switch (this.parameter) {
                    case DECODER_THREADS_USED:
                    case DECODER_REREAD_TIME:
                    case CAMERA_ZOOM:
                    case CAMERA_ZOOM_PERCENT:
                    case DECODER_CENTERING_WINDOW:
                        if (argsCount <= 0) {
                            return valuesToString();
                        } else {
                            return "102";
                        }
                    case DECODER_ROI_PERCENT:
                        if (argsCount <= 0 && connector.viewController != null) {
                            // Arrays.toString gives e.g. "[10, 20, 30, 40]" and the pattern strips
                            // commas and brackets, leaving "10 20 30 40". Without a view
                            // controller the reply is 102.
                            return Arrays.toString(connector.viewController.getRoiPercent(connector.restartOnResume))
                                    .replaceAll("[,\\]\\[]", "");
                        } else {
                            return "102";
                        }
                    case SYMBOL_C39_CONVERT_TO_C32:
                        if (argsCount <= 0) {
                            return hasFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) ? "ON" : "OFF";
                        } else {
                            return "102";
                        }
                    case DECODER_USE_CENTERING:
                    case DECODER_DISPLAY_TARGET:
                    case DECODER_TARGET_DECODING:
                        if (argsCount <= 0) {
                            return this.values[0] == 1 ? "ON" : "OFF";
                        } else {
                            return "102";
                        }
                    case DATABAR_GROUP:
                    case SYMBOL_4STATE_AUS:
                        if (argsCount <= 0) {
                            return isSubcodeActive(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) ? "ON" : "OFF";
                        } else {
                            return "102";
                        }
                    default:
                        return "";
                }
            } else if (access == AccessType.SET) {
                switch (this.parameter) {
                    case DECODER_THREADS_USED:
                        if (argsCount == -1 || argsCount == 1) {
                            // The upper bound is processorCount; the accepted count goes to
                            // connector.symbologySet.
                            if (1 <= args[0] && processorCount >= args[0]) {
                                connector.symbologySet = args[0];

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case CAMERA_ZOOM_PERCENT:
                        if (argsCount == -1 || argsCount == 2) {
                            // Both zoom values must be 100..1000 with the first not above the
                            // second, e.g. {200, 400} passes and {400, 200} returns 102;
                            // updateMaxZoom runs before the preview is refreshed.
                            if (100 <= args[0] && 1000 >= args[0] && 100 <= args[1] && 1000 >= args[1] && args[0] <= args[1]) {
                                connector.preferredZoomStep = args[0];
                                connector.maxZoomStep = args[1];

                                this.values = args;

                                connector.updateMaxZoom();
                                connector.refreshPreview();
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case CAMERA_ZOOM:
                        if (argsCount == -1 || argsCount == 1) {
                            if (0 <= args[0] && 2 >= args[0]) {
                                // Level 0..2; the preview is refreshed after storing it.
                                connector.zoomLevel = args[0];
                                this.values = args;

                                connector.refreshPreview();
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case DECODER_CENTERING_WINDOW:
                        if (argsCount == -1 || argsCount == 4) {
                            // Centre x and y may be 0..100 while width and height must be 1..100;
                            // the scan rectangle is redrawn only when custom ROI is on and a view
                            // controller exists.
                            if (0 <= args[0] && 100 >= args[0] && 0 <= args[1] && 100 >= args[1] &&
                                    1 <= args[2] && 100 >= args[2] && 1 <= args[3] && 100 >= args[3]) {
                                connector.roiCenterX = args[0];
                                connector.roiCenterY = args[1];
                                connector.roiWidth = args[2];
                                connector.roiHeight = args[3];

                                if (connector.customRoiEnabled && connector.viewController != null) {
                                    connector.viewController.updateScanRect();
                                }

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case DATABAR_GROUP:
                    case SYMBOL_4STATE_AUS:
                        if (argsCount == -1 || argsCount == 1) {
                            // Goes through setSubcodeEnabled, so the parent code follows only when
                            // it is listed in subcodeCodes.
                            setSubcodeEnabled(this.parameter.getCodes()[0], this.parameter.getCodes()[1], args[0] == 1);

                            this.values = args;

                            return "";
                        } else {
                            return "102";
                        }
                    case DECODER_REREAD_TIME:
                        if (argsCount == -1 || argsCount == 1) {
                            // The delay 0..10000 ms goes to previewDelayMs, and integer division
                            // passes whole seconds on, e.g. 2500 gives 2 and anything below 1000
                            // gives 0.
                            if (0 <= args[0] && 10000 >= args[0]) {
                                connector.previewDelayMs = args[0];
                                MWBsetDuplicatesTimeout(args[0] / 1000);

                                this.values = args;
                                return "";
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case SYMBOL_C39_CONVERT_TO_C32:
                        if (argsCount == -1 || argsCount == 1) {
                            if (args[0] == 1) {
                                MWBenableFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]);
                            } else {
                                MWBdisableFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]);
                            }

                            this.values = args;

                            return "";
                        } else {
                            return "102";
                        }
                    case DECODER_ROI_PERCENT:
                        if (argsCount == -1 || argsCount == 4) {
                            if (connector.viewController != null) {
                                // Preview bounds are fetched again on every SET so the checks
                                // below use the latest values from getPreviewBounds.
                                connector.roiBounds = connector.viewController.getPreviewBounds();

                                // With restartOnResume the arguments are left, width, top and
                                // height percentages: each start must be below 95 and each extent
                                // at least 5 and no more than what remains to 100, e.g. {10, 50,
                                // 20, 60} passes while {60, 50, 0, 10} fails since 50 > 40.
                                // Otherwise they are left, right, top and bottom inside roiBounds,
                                // each far side at least 64 past its near side, e.g. bounds {0,
                                // 1280, 0, 720} accept {64, 640, 0, 360}.
                                int minL = connector.restartOnResume ? 0 : connector.roiBounds[0];
                                int minT = connector.restartOnResume ? 0 : connector.roiBounds[2];
                                int maxR = connector.restartOnResume ? 95 : args[1];
                                int maxB = connector.restartOnResume ? 95 : args[3];
                                int minR = connector.restartOnResume ? 5 : args[0] + 64;
                                int minB = connector.restartOnResume ? 5 : args[2] + 64;
                                int maxL = connector.restartOnResume ? 100 - args[0] : connector.roiBounds[1];
                                int maxT = connector.restartOnResume ? 100 - args[2] : connector.roiBounds[3];

                                // Percentage mode turns fullFrameMode off before the check, so the
                                // alignment test below can only apply in the other mode.
                                if (connector.restartOnResume) {
                                    connector.fullFrameMode = false;
                                }

                                if ((args[0] >= minL && args[0] < maxR) && (args[1] >= minR && args[1] <= maxL) &&
                                        (args[2] >= minT && args[2] < maxB) && (args[3] >= minB && args[3] <= maxT)) {
                                    // In fullFrameMode left and right must be multiples of 8 and
                                    // top and bottom multiples of 4, e.g. a left of 60 returns
                                    // 102.
                                    if (connector.fullFrameMode && (args[0] % 8 != 0 || args[1] % 8 != 0 || args[2] % 4 != 0 || args[3] % 4 != 0)) {
                                        return "102";
                                    }

                                    // The region reaches the view controller only after every
                                    // check passes, so a rejected call leaves both the region and
                                    // values as they were.
                                    connector.viewController.applyRegion(args, connector.restartOnResume, true);

                                    this.values = args;

                                    return "";
                                } else {
                                    return "102";
                                }
                            } else {
                                return "102";
                            }
                        } else {
                            return "102";
                        }
                    case DECODER_TARGET_DECODING:
                        if (argsCount == -1 || argsCount == 1) {
                            // Turning target decoding on redraws the scan rectangle when a view
                            // controller exists; turning it off passes an all-zero rectangle to
                            // MWBsetTargetRect.
                            if (args[0] == 1) {
                                connector.customRoiEnabled = true;
                                if (connector.viewController != null) {
                                    connector.viewController.updateScanRect();
                                }
                            } else {
                                connector.customRoiEnabled = false;
                                MWBsetTargetRect(0f, 0f, 0f, 0f);
                            }
                            this.values = args;

                            return "";
                        } else {
                            return "102";
                        }
                    case DECODER_USE_CENTERING:
                        if (argsCount == -1 || argsCount == 1) {
                            // The redraw happens only when custom ROI is on and a view controller
                            // exists.
                            connector.roiCornerStyle = args[0] == 1;
                            if (connector.customRoiEnabled && connector.viewController != null) {
                                connector.viewController.updateScanRect();
                            }
                            this.values = args;

                            return "";
                        } else {
                            return "102";
                        }
                    case DECODER_DISPLAY_TARGET:
                        if (argsCount == -1 || argsCount == 1) {
                            // Only roiOverlayEnabled changes; nothing is redrawn here.
                            connector.roiOverlayEnabled = args[0] == 1;

                            this.values = args;

                            return "";
                        } else {
                            return "102";
                        }
                    default:
                        return "";
                }
            }

            return "";
        } else if (this.parameter.ordinal() >= symbolMasks[6] && symbolMasks[7] > this.parameter.ordinal()) {
            if (access == AccessType.GET) {
                if (argsCount <= 0) {
                    switch (this.parameter) {
                        case TELEPEN_VERIFICATION:
                        case C11_VERIFICATION:
                        case C128_VERIFICATION:
                        case C25_VERIFICATION:
                        case C93_VERIFICATION:
                        case C39_VERIFICATION:
                        case CODABAR_VERIFICATION:
                        case I2O5_VERIFICATION:
                        case UPC_EAN_VERIFICATION:
                        case MSI_VERIFICATION:
                        case DATABAR_VERIFICATION:
                            // Verification switches answer ON only when the parameter value equals
                            // exactly 1.
                            return MWBgetParam(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) == 1 ? "ON" : "OFF";
                        case C11_QZ_SIZE:
                        case C128_QZ_SIZE:
                        case C25_QZ_SIZE:
                        case C39_QZ_SIZE:
                        case CODABAR_QZ_SIZE:
                        case I205_QZ_SIZE:
                        case MSI_QZ_SIZE:
                            return String.valueOf(MWBgetParam(this.parameter.getCodes()[0], this.parameter.getCodes()[1]));
                        case TELEPEN_FORCE_NUMERIC:
                            return hasFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) ? "ON" : "OFF";
                        case QR_MODEL2:
                        case QR_MICRO:
                            return isSubcodeActive(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) ? "ON" : "OFF";
                        default:
                            return "";
                    }
                } else {
                    return "102";
                }
            } else if (access == AccessType.SET) {
                if (argsCount == -1 || argsCount == 1) {

                    switch (this.parameter) {
                        case TELEPEN_VERIFICATION:
                        case C11_VERIFICATION:
                        case C128_VERIFICATION:
                        case C25_VERIFICATION:
                        case C93_VERIFICATION:
                        case C39_VERIFICATION:
                        case CODABAR_VERIFICATION:
                        case I2O5_VERIFICATION:
                        case UPC_EAN_VERIFICATION:
                        case MSI_VERIFICATION:
                        case DATABAR_VERIFICATION:
                            // Any args[0] other than 1 is turned into 0 before MWBsetParam.
                            MWBsetParam(this.parameter.getCodes()[0], this.parameter.getCodes()[1], args[0] == 1 ? 1 : 0);
                            this.values = args;

                            return "";
                        case C11_QZ_SIZE:
                        case C128_QZ_SIZE:
                        case C25_QZ_SIZE:
                        case C39_QZ_SIZE:
                        case CODABAR_QZ_SIZE:
                        case I205_QZ_SIZE:
                        case MSI_QZ_SIZE:
                            // Sizes 0..100 are written straight through; others return 102 and
                            // leave the library untouched.
                            if (0 <= args[0] && 100 >= args[0]) {
                                MWBsetParam(this.parameter.getCodes()[0], this.parameter.getCodes()[1], args[0]);
                                this.values = args;

                                return "";
                            } else {
                                return "102";
                            }
                        case TELEPEN_FORCE_NUMERIC:
                            // A single flag given by getCodes()[1]; 1 sets it and anything else
                            // clears it.
                            if (args[0] == 1) {
                                MWBenableFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]);
                            } else {
                                MWBdisableFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]);
                            }
                            this.values = args;

                            return "";
                        case QR_MODEL2:
                        case QR_MICRO:
                            // Goes through setSubcodeEnabled, so the parent code follows only when
                            // it is listed in subcodeCodes.
                            setSubcodeEnabled(this.parameter.getCodes()[0], this.parameter.getCodes()[1], args[0] == 1);

                            this.values = args;

                            return "";
                        default:
                            return "";
                    }
                } else {
                    return "102";
                }
            }

            return "";
        } else if (this.parameter.ordinal() >= symbolMasks[7]) {
            if (access == AccessType.GET) {
                if (argsCount <= 0) {
                    switch (this.parameter) {
                        case VIBRATION_GOOD:
                        case C11_CHKCHAR:
                        case MSI_CHKCHAR:
                            // These echo values[0] rather than reading the library or connector.
                            return this.values[0] == 1 ? "ON" : "OFF";
                        case C25_CHKCHAR:
                        case IATA_CHKCHAR:
                        case COOP_CHKCHAR:
                        case MATRIX_CHKCHAR:
                        case INVERTED_CHKCHAR:
                            return hasFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]) ? "ON" : "OFF";
                        case C11_CODESIZE_RANGE:
                        case C25_CODESIZE_RANGE:
                        case I2O5_CODESIZE_RANGE:
                        case C39_CODESIZE_RANGE:
                        case C93_CODESIZE_RANGE:
                        case CODABAR_CODESIZE_RANGE:
                        case MSI_CODESIZE_RANGE:
                        case DECODER_MAX_THREADS:
                            // SET for these reaches the default case, which leaves values
                            // unchanged, so GET reports what values already held.
                            return valuesToString();
                        default:
                            return "";
                    }
                } else {
                    return "102";
                }
            } else if (access == AccessType.SET) {
                if (argsCount == -1 || argsCount == 1) {

                    switch (this.parameter) {
                        case C11_CHKCHAR:
                            // Enabling sets the mask chosen by args[1] without clearing the
                            // others; disabling clears every mask in extraMasks, whereas
                            // C11_CHKCHAR_OPTION clears before each enable.
                            if (args[0] == 1) {
                                MWBenableFlag(this.parameter.getCodes()[0], extraMasks[args[1]]);
                            } else {
                                disableFlags(this.parameter.getCodes()[0], extraMasks);
                            }
                            this.values = args;
                            return "";
                        case MSI_CHKCHAR:
                            // Same pattern as C11_CHKCHAR but over featureMasks.
                            if (args[0] == 1) {
                                MWBenableFlag(this.parameter.getCodes()[0], featureMasks[args[1]]);
                            } else {
                                disableFlags(this.parameter.getCodes()[0], featureMasks);
                            }
                            this.values = args;
                            return "";
                        case COOP_CHKCHAR:
                        case IATA_CHKCHAR:
                        case INVERTED_CHKCHAR:
                        case MATRIX_CHKCHAR:
                        case C25_CHKCHAR:
                            // A single flag given by getCodes()[1]; 1 sets it and anything else
                            // clears it.
                            if (args[0] == 1) {
                                MWBenableFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]);
                            } else {
                                MWBdisableFlag(this.parameter.getCodes()[0], this.parameter.getCodes()[1]);
                            }

                            this.values = args;
                            return "";
                        case VIBRATION_GOOD:
                            // Only the connector's vibrateEnabled changes; 1 turns it on and
                            // anything else off.
                            connector.vibrateEnabled = args[0] == 1;
                            this.values = args;
                            return "";
                        default:
                            return "";
                    }
                } else {
                    return "102";
                }
            }
        }

        // Reached when no branch above returned, e.g. an OTHER access in the last group.
        return "";
    }
}
