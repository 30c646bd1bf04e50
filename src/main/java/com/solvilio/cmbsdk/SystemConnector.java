package com.solvilio.cmbsdk;

import com.solvilio.cmbsdk.enums.SystemConnectorMessageType;
import com.solvilio.cmbsdk.enums.SystemConnectorState;
import com.solvilio.cmbsdk.exceptions.BTDeviceNotPairedException;
import com.solvilio.cmbsdk.exceptions.CameraPermissionException;
import com.solvilio.cmbsdk.exceptions.LoginFailedException;
import com.solvilio.cmbsdk.exceptions.MXConnectException;
import com.solvilio.cmbsdk.exceptions.NoAccessoryDeviceException;
import com.solvilio.cmbsdk.interfaces.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.util.Date;

/** Interface of the connector that allows to communicate with a barcode scanning device.
 */
public interface SystemConnector extends Closeable {

/**Reference to the connection handler that receives the connector's messages.
 * @param connectionHandler handler for the connector's messages
*/
    public void setConnectionHandler(ConnectorMessageSender connectionHandler);

    /** Writes the specified byte array to the device on the connector's executor.
     * @param bytesToWrite byte array to write
     */
    public void writeBytesOnExecutor(final byte[] bytesToWrite);



    /**
     * Reports the connector's current connection state; implementations may report Closed when the
     * underlying link is not connected.
     */
    public SystemConnectorState getState();

    /** Returns the date and time of the last operation with the connected device.
     * @return the date and time of the last operation
     */
    public Date getLastOperationTime();

/** Reads some number of bytes from the input stream and stores them into the buffer array b.
 * The number of bytes actually read is returned as an integer.
 * @param b buffer for the bytes read from the stream
 * @param off byte offset in the bytes array
 * @param len maximum number of bytes to read
 * @return integer number of bytes read
 */
    public int read(byte[] b, int off, int len);

/** Reads some number of bytes from the input stream and stores them into the buffer array b.
 * The number of bytes actually read is returned as an integer.
 * @param b buffer for the bytes read from the stream
 * @param off byte offset in the bytes array
 * @param len maximum number of bytes to read
 * @param waitTimeout time to wait for data
 * @return integer number of bytes read
 */
    public int read(byte[] b, int off, int len, int waitTimeout);

/** Sets logger
 * @param logger reference to Logger object
 */
    public void setLogger(Logger logger);

    /**
     * Forwards a message of the given type to the handler set through setConnectionHandler.
     */
    public void sendMessageToHandler(SystemConnectorMessageType systemConnectorMessageType);

    /**
     * Same as the single-argument form, but attaches an object payload to the message for the
     * handler.
     */
    public void sendMessageToHandler(SystemConnectorMessageType systemConnectorMessageType, Object object);

    /**
     * Returns the logger set through setLogger, which may be null if none was set.
     */
    public Logger getLogger();

/** Opens the connection to the device with the specified credentials
 * @param user device user name
 * @param pass device password
 */
    public void open(String user, String pass) throws IOException, LoginFailedException, MXConnectException, NoAccessoryDeviceException, BTDeviceNotPairedException, CameraPermissionException;



    /**
     * Same as open(user, pass), but bounds how long the connection attempt may take; the unit is
     * whatever the implementation's openStream uses, milliseconds for the Bluetooth connector.
     */
    public void open(String user, String pass, int connectionTimeout) throws IOException, LoginFailedException, MXConnectException, NoAccessoryDeviceException, BTDeviceNotPairedException, CameraPermissionException;

}
