/*
 * ConnectListener whose three methods do nothing; UlanConnection installs it when given a null
 * listener, so UlanDelegate can forward every event without null checks. The constructor argument
 * is unused.
 */
package com.lorvatix.mobile.ulantoolkit.ulan;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.common.ConnectType;
import com.lorvatix.mobile.ulantoolkit.connection.ConnectListener;

final class NoopUlanListener implements ConnectListener {

    NoopUlanListener(UlanConnection connection) {
    }

    @Override
    public final void onConnected(byte[] connectToken, CodeException exception, ConnectType connectType) {
    }

    @Override
    public final void onReceived(byte[] data, Exception exception) {

    }

    @Override
    public final void onDisconnected() {
    }
}
