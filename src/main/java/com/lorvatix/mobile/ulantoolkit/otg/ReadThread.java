/*
 * Runs the receive side of the OTG link on its own thread. It waits on its own monitor until the
 * shared driver holds a command in response, then sends it, reads back the key's reply and hands
 * it to driver.scanListener on this thread. Whoever sets driver.response must notify this object's
 * monitor, since that is where the wait happens. requestStop ends the loop.
 */
package com.lorvatix.mobile.ulantoolkit.otg;

import com.lorvatix.mobile.ulantoolkit.util.Logger2;

/**
 * 启动一个线程，用于OTG通讯的接收数据
 */
final class ReadThread extends Thread {
    private OtgDevice driver;
    private boolean stopRequested = false;

    ReadThread(OtgDevice driver) {
        this.driver = driver;
    }

    public final void requestStop() {
        synchronized (this) {//将代码标识为同步
            stopRequested = true;//暂停请求
            notifyAll();//唤醒所有锁定该对象的线程
        }
    }

    @Override
    public final void run() {
        // The loop ends only through stopRequested, which is checked before waiting, after waking,
        // and again before the listener call, so a stop during a receive drops that data.
        for (; ; ) {
            if (stopRequested) {
                break;
            }
            try {
                synchronized (this) {
                    if (driver.response == null) {//driver.response如果为null
                        // Woken by requestStop's notifyAll; stopRequested is re-checked before
                        // driver.response is read.
                        wait();//获取对象的锁并释放当前对象锁，等等对象被唤醒
                    }
                    if (stopRequested) {//暂停
                        break;
                    }
                }

                // Bulk-only transport: the command block announcing the APDU, the APDU, then the
                // status; the response comes the same way after a command block asking for it.
                driver.header.setTransfer(0, driver.response.length);
                driver.sendData(driver.header.toBytes());
                driver.sendData(driver.response);
                // Cleared after delivery so the next pass waits for a fresh response.
                driver.response = null;
                // A failed status skips the rest of this exchange. response is already null, so
                // the next pass waits for a new command.
                if (!driver.readStatus()) {
                    continue;
                }

                driver.header.setTransfer(1, 147);
                driver.sendData(driver.header.toBytes());

                // Requests the same length that the header above announced.
                final byte[] receiveData = driver.receiveResponse();
                // A null reply, or a failed status after it, likewise drops this exchange and goes
                // back to waiting.
                if (receiveData == null) {
                    Logger2.error(OtgDevice.TAG, "ERROR: received data is null");
                    continue;
                }
                if (!driver.readStatus()) {
                    continue;
                }
                if (stopRequested) {
                    break;
                }
                // The listener runs on this thread, so a slow listener delays the next exchange.
                driver.scanListener.onDataReceived(receiveData);
            } catch (InterruptedException e) {
                // An interrupt only logs and loops again; it does not stop the thread, which takes
                // requestStop.
                Logger2.debug(OtgDevice.TAG, "InterruptedException", e);
            }
        }
        Logger2.debug(OtgDevice.TAG, "Waiter Thread Finish");
    }
}
