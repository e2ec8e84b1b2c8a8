/*
 * Chooses among BLE, OTG and embedded-device connections and routes sends, status checks and
 * disconnects to the last one chosen. Each connection object is created on first use and reused
 * afterwards. All of them share the listener given to the first getInstance. connect prefers BLE
 * when the device supports it, falls back to OTG, and throws when neither API level is met.
 */
package com.lorvatix.mobile.ulantoolkit.connection;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lorvatix.mobile.ulantoolkit.apdu.ApduFormatter;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.ble.BleConnection;
import com.lorvatix.mobile.ulantoolkit.otg.OtgConnection;
import com.lorvatix.mobile.ulantoolkit.ulan.UlanConnection;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;

/**
 * Manages the BLE, OTG and embedded device connections.
 *
 */
public class ConnectionManager {

  private static final String TAG = ConnectionManager.class.getSimpleName();
  
  private Connection currentConnection;
  private BleConnection bleConnection;
  private OtgConnection otgConnection;
  private UlanConnection embeddedConnection;
  private ConnectListener listener;
  private Context context;
  private static ConnectionManager instance;
  
  private ConnectionManager(Context context, ConnectListener listener) {
    this.context = context;
    this.listener = listener;
  }
  
  /**
   * Only the first call stores context and listener; later calls return that instance unchanged.
   */
  public static ConnectionManager getInstance(Context context, ConnectListener listener) {
      if(instance == null) {
          instance = new ConnectionManager(context, listener);
      }
      return instance;
  }
  
  private static boolean isBleSupported(Context context) {
    // BLE needs API level 18 (JELLY_BEAN_MR2) and the Bluetooth LE system feature.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager()
        .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  private static boolean isOtgSupported() {
    // OTG only needs API level 12 (HONEYCOMB_MR1).
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
  }

  public final void connect(String deviceId) throws CodeException {
    ConnectType connectType;
    if (isBleSupported(context)) {
      connectType = ConnectType.BLE;
    } else {
      if (!isOtgSupported()) {
          throw new CodeException(CodeException.CFCA_ERROR_ANDROID_VERSION_IS_TOO_LOW, "Android version is too low!");
      }

      connectType = ConnectType.OTG;
    }

    connectWithType(deviceId, connectType);
  }

  public final void connectWithType(String deviceId, ConnectType connectType)
      throws CodeException {
    // A null connectType matches no branch and ends in the invalid-parameter exception.
    if (connectType == ConnectType.BLE) {
      if (!isBleSupported(context)) {
          throw new CodeException(CodeException.CFCA_ERROR_BLE_IS_NOT_SUPPORTED, "BLE is not supported!");
      }

      if (this.bleConnection == null) {
        try {
          this.bleConnection = new BleConnection(context, listener);
        } catch (CodeException ex) {
          // Left null after a failed constructor so the next call tries to build it again.
          this.bleConnection = null;
          throw ex;
        }
      }

      // currentConnection switches before connect runs, so it stays switched even if connect
      // throws.
      this.currentConnection = this.bleConnection;
      this.bleConnection.connect(deviceId);
    } else if (connectType == ConnectType.OTG) {
      if (!isOtgSupported()) {
          throw new CodeException(CodeException.CFCA_ERROR_OTG_IS_NOT_SUPPORTED, "OTG is not supported!");
      }

      if (otgConnection == null) {
        // The OTG connect takes no device id.
        this.otgConnection = new OtgConnection(this.context, this.listener);
      }

      this.currentConnection = this.otgConnection;
      this.otgConnection.connect();
    } else if (connectType == ConnectType.EMBEDDED_DEVICE){

      if (this.embeddedConnection == null) {
        try {
          this.embeddedConnection = new UlanConnection(this.context, this.listener);
        } catch (CodeException ex) {
          this.embeddedConnection = null;
          throw ex;
        }
      }

      this.currentConnection = this.embeddedConnection;
      this.embeddedConnection.connect(deviceId);
    }else{
    	  throw new CodeException(CodeException.CFCA_ERROR_INVALID_PARAMETER, "Invalid Parameter!");
    }
  }

  public final void send(byte[] apdu) {
    // With no connection chosen, the data is dropped silently.
    if (this.currentConnection == null) {
        return;
    }

    // The full apdu is written to the info log as hex before sending.
    Logger2.info("Sending Data----->", ApduFormatter.toHexString(apdu));
    this.currentConnection.sendData(apdu);
  }

  public final boolean isConnected() {
    // False until a connect call has chosen a connection; after that, the chosen connection
    // answers.
    return this.currentConnection != null && this.currentConnection.isConnected();
  }

  /**
   * With no connection chosen, the listener is told onDisconnected directly.
   */
  public final void disconnect() {
    if (this.currentConnection == null) {
        this.listener.onDisconnected();
    } else {
      this.currentConnection.disconnect();
    }
  }

}
