/*
 * Receives connection and data events for UlanToolkit and drives each command to completion. It
 * reads and writes the toolkit's package-private slot of command, callback and processing flag.
 * Once connected, it creates the APDU engine and at once runs an encrypt-transmit exchange; the
 * connect caller is answered only when that exchange ends. Each reply goes through
 * engine.exchange. A continue state sends the next chunk and re-arms the 5 s timeout, a done state
 * turns the data into the command's result type, and any other non-idle state becomes an error. A
 * disconnect reports success for a requested close and failure for an interrupted command.
 */
package com.lorvatix.mobile.ulantoolkit;

import android.util.Base64;

import com.lorvatix.mobile.ulantoolkit.connection.ConnectListener;
import com.lorvatix.mobile.ulantoolkit.apdu.ApduCommand;
import com.lorvatix.mobile.ulantoolkit.apdu.ApduEngine;
import com.lorvatix.mobile.ulantoolkit.apdu.ApduFormatter;
import com.lorvatix.mobile.ulantoolkit.apdu.ApduResponse;
import com.lorvatix.mobile.ulantoolkit.certificate.CertificateImpl;
import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.common.ConnectionProps;
import com.lorvatix.mobile.ulantoolkit.seal.SealDataResolver;
import com.lorvatix.mobile.ulantoolkit.seal.SealImageParser;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;

final class EngineCallback implements ConnectListener {

    /**
     * Shared state holder; fields are accessed directly rather than through methods.
     */
    private UlanToolkit owner;

    EngineCallback(UlanToolkit toolkit) {
        this.owner = toolkit;
    }

    @Override
    public final void onDisconnected() {
        // A requested disconnect is answered here with true, because onReceived suppresses results
        // for the disconnect command.
        if (owner.command == ApduCommand.COMMAND_DISCONNECT) {
            owner.callback.onResult(true);
        } else if (owner.processing) {
            CodeException exception = new CodeException(CodeException.CFCA_ERROR_BLE_DISCONNECTED, "not normally disconnected");
            owner.callback.onError(exception);
        } else {
            Logger2.info(UlanToolkit.TAG, "Disconnect and apduEngine is not processing");
        }
        // Cleared in every branch so the next sendCommand is not rejected as busy.
        owner.processing = false;
        if (owner.disconnectListener != null) {
            owner.disconnectListener.onDisconnected();
        }
    }

    @Override
    public final void onConnected(byte[] ulanSN, CodeException error, ConnectType connectType) {
        if (error == null) {
            // Kept until the encrypt-transmit exchange finishes, when it becomes part of
            // ConnectionProps.
            owner.receivedData = ulanSN;
            owner.connectType = connectType;
            String workingDir = owner.context.getApplicationContext().getFilesDir().getPath();
            // The engine exists only from here on, so commands can run only after a successful
            // connect.
            owner.engine = ApduEngine.getInstance(workingDir);
            // Passes the connect callback so it stays registered; the connect caller is answered
            // only when this exchange reaches STATE_DONE.
            owner.sendCommand(ApduCommand.COMMAND_ENCRYPT_TRANSMIT, new ApduFormatter(), owner.callback);
        } else {
            owner.callback.onError(error);
        }
    }

    @Override
    public final void onReceived(byte[] data, Exception exception) {
        Logger2.debug("Receiving Data----->", ApduFormatter.toHexString(data));
        // Every reply stops the pending timeout first; it is re-armed at the end only when more
        // data is expected.
        owner.cancelReceiveTimeout();
        // A reply that arrives while the engine is not started is dropped, with no callback and no
        // new timeout.
        if (!owner.engine.isStarted()) {
            return;
        }
        // A transport failure ends the command and is wrapped with the generic fail code.
        if (exception != null) {
            owner.processing = false;
            CodeException e = new CodeException(CodeException.CFCA_FAIL, exception);
            if (owner.callback != null) {
                owner.callback.onError(e);
            }
            return;
        }
        // The engine consumes the reply and decides whether the command is done, needs another
        // send, is idle or failed.
        ApduResponse response = owner.engine.exchange(data);
        if (response.getCode() == ApduResponse.STATE_DONE) {
            owner.processing = false;
            if (owner.callback == null) {
                return;
            }
            // Locks the same monitor that sendCommand and the connect methods hold while swapping
            // command and callback, so both are read as one pair.
            synchronized (owner) {
                CodeException e = null;
                Object result = null;
                switch (owner.command) {
                    case COMMAND_MODIFY_PIN:
                        result = true;
                        break;
                    case COMMAND_SIGN:
                    case COMMAND_SIGN_EXTERN_HASH:
                        // Base64.DEFAULT inserts line breaks into long output, so callers receive
                        // a multi-line string for large signatures.
                        result = Base64.encodeToString(response.getData(), Base64.DEFAULT);
                        break;
                    case COMMAND_DECRYPT_ENVELOPE:
                        result = response.getData();
                        break;
                    case COMMAND_FETCH_CERT:
                        try {
                            // A certificate parse failure is sent to onError instead of being
                            // thrown out of the listener.
                            result = CertificateImpl.getInstance(response.getData());
                        } catch (CodeException exception1) {
                            e = exception1;
                        }
                        break;
                    case COMMAND_FETCH_SEAL:
                        // Two steps: the resolver checks and keeps the raw seal data, then the
                        // parser builds the image from what the resolver kept.
                        boolean success = SealDataResolver.getInstance()
                                .resolve(response.getData());
                        if (success) {
                            result = SealImageParser.getInstance()
                                    .parse(SealDataResolver.getInstance().getData());
                        } else {
                            e = new CodeException(CodeException.CFCA_ERROR_INTERNAL_RUNTIME, "SealImage resolve failed");
                        }
                        break;
                    case COMMAND_ENCRYPT_TRANSMIT:
                        result = new ConnectionProps(owner.receivedData, owner.connectType);
                        break;
                    default:
                        break;
                }
                // Disconnect results come from onDisconnected, so they are skipped here.
                if (owner.command != ApduCommand.COMMAND_DISCONNECT) {
                    if (e == null) {
                        owner.callback.onResult(result);
                    } else {
                        owner.callback.onError(e);
                    }
                }
            }
            return;
        }
        if (response.getCode() == ApduResponse.STATE_NEXT) {
            // Sends the next chunk; control then falls through to re-arm the timeout for its
            // reply.
            owner.connection.send(response.getData());
        } else if (response.getCode() != ApduResponse.STATE_IDLE) {
            synchronized (owner) {
                owner.processing = false;
                CodeException e = new CodeException(response.getCode(), response.getMessage());
                if (owner.callback != null) {
                    owner.callback.onError(e);
                }
            }
            return;
        }
        // Reached only for NEXT and IDLE, the states where another reply is awaited.
        owner.startReceiveTimeout();
    }
}
