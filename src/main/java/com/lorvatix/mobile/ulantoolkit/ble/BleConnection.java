/*
 * Splits outgoing data into BLE packets and sends them one at a time through the shared
 * BluetoothGattManager. It also drives scan-based connecting: connect stores the key id and starts
 * a scan. BleEventHandler reacts to scan, connection and write events by updating this object's
 * package fields and calling the listener. sendData queues packets and starts the first write, and
 * each onWriteCompleted takes the next packet until the queue is empty. A drop while
 * connectRequested is set leads to reconnect, which disconnects quietly and connects again after
 * one second.
 */
package com.lorvatix.mobile.ulantoolkit.ble;

import android.content.Context;
import android.os.Handler;

import com.lorvatix.mobile.ulantoolkit.common.CodeException;
import com.lorvatix.mobile.ulantoolkit.connection.Connection;
import com.lorvatix.mobile.ulantoolkit.connection.ConnectListener;
import com.lorvatix.mobile.ulantoolkit.util.Logger2;

import java.util.concurrent.LinkedBlockingQueue;

public class BleConnection extends Connection {

	static final String TAG = BleConnection.class.getSimpleName();
	
	// 设备应该返回的UUID
	final static byte[] uuidMarker = new byte[] { 0x01, (byte) 0xCB };

	ConnectListener listener;
	Handler handler;
	BluetoothGattManager gatt;

	private BleListener eventHandler;
	/**
	 * 待发送的数据分组
	 */
	private LinkedBlockingQueue<byte[]> packetQueue = new LinkedBlockingQueue<byte[]>(9);
	/**
	 * True while a chain of writes runs. It is set when a write starts from idle, and cleared by
	 * onWriteCompleted on an empty queue or by onGattClosed.
	 */
	boolean sending = false;
	/**
	 * Set by connect and cleared by onConnected or disconnect; while it is set, onDisconnected
	 * leads to reconnect.
	 */
	boolean connectRequested = false;
	byte[] deviceId;
	/**
	 * 用户指定需要连接的keyId
	 */
	byte[] keyId;//需要连接的keyId
	/**
	 * Keeps repeated scan results from posting more than one connect task; connect and disconnect
	 * events clear it.
	 */
	boolean connectScheduled = false;
	
	public BleConnection(Context context, ConnectListener listener) throws CodeException {
		this.eventHandler = new BleEventHandler(this);
		this.listener = (listener != null ? listener : new EmptyConnectListener(this));
		gatt = BluetoothGattManager.getInstance(context, this.eventHandler);
		handler = new Handler(context.getMainLooper());
	}

	public final void connect(String deviceId) throws CodeException {
		connectRequested = true;
		if (deviceId != null) {
			// A null deviceId leaves keyId unchanged, so a reconnect keeps the earlier filter; the
			// bytes use the platform default charset.
			keyId = deviceId.getBytes();
		}
		gatt.startScan();
	}

	/**
	 * 拆分为6字节的头和最多20字节的分组后依次发送
	 */
	@Override
	public final synchronized void sendData(byte[] data) {
		// Example: 50 bytes give a 6-byte header, then packets of 20, 20 and 4. Data under 6 bytes
		// queues and sends nothing.
		if (data != null && data.length != 0) {
			if (data.length >= 6) {
				byte[] header = new byte[6];
				System.arraycopy(data, 0, header, 0, 6);
				// The queue holds 9 packets and put blocks when it is full. One call therefore
				// fits the header plus 160 body bytes without blocking; longer data starts the
				// writes when the queue fills, and onWriteCompleted makes room.
				enqueue(header);
				byte[] body = new byte[data.length - 6];
				System.arraycopy(data, 6, body, 0, body.length);
				if (body.length > 20) {
					int count = body.length / 20;
					for (int i = 0; i < count; i++) {
						byte[] packet = new byte[20];
						System.arraycopy(body, i * 20, packet, 0, 20);
						enqueue(packet);
					}
					int rest = body.length % 20;
					if (rest > 0) {
						byte[] packet = new byte[rest];
						System.arraycopy(body, count * 20, packet, 0, rest);
						enqueue(packet);
					}
				} else if (body.length > 0) {
					enqueue(body);
				}
				Logger2.debug(TAG, "total group size=" + packetQueue.size());
			}
			if (!this.sending && !isQueueEmpty()) {
				this.sending = true;
				gatt.writeData(this.takePacket());
			}
		}
	}

	@Override
	public final boolean isConnected() {
		return gatt.isConnected();
	}

	@Override
	public final void disconnect() {
		// Cleared first so the resulting onDisconnected reports onDisconnected instead of reconnecting.
		connectRequested = false;
		disconnectBle(true);
	}
	
	private void disconnectBle(boolean userInvoked){
		Logger2.debug(TAG,"disconnectBluetoothLe");
		gatt.disconnect(userInvoked);
	}

	/* 断开连接但不通知监听器，一秒后重新连接 */
	final void reconnect() {
		Logger2.debug(TAG, "reconnecting");
		// Passing false keeps the manager from reporting onDisconnected for this drop.
		disconnectBle(false);
		handler.postDelayed(new ReconnectTask(this), 1000);
	}

	private void enqueue(byte[] data) {
		try {
			// When the queue is full and no write is running, one packet is taken and written so
			// the put below has room.
			if (!this.sending && packetQueue.remainingCapacity() == 0) {
				this.sending = true;
				gatt.writeData(this.takePacket());
			}
			packetQueue.put(data);

		} catch (InterruptedException e) {
			Logger2.debug(TAG, "InterruptedException", e);
		}
	}

	final boolean isQueueEmpty() {
		return packetQueue.peek() == null;
	}

	/**
	 * Returns null if interrupted; writeData ignores a null packet.
	 */
	final byte[] takePacket() {
		try {
			return packetQueue.take();
		} catch (InterruptedException e) {
			Logger2.debug(TAG, "InterruptedException", e);
		}
		return null;
	}
}
