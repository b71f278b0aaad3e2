package com.ralrovan.obdlogiclite.host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The host's Bluetooth: a paired device's RFCOMM socket is bridged over TCP to the adapter
 * stand-in on 127.0.0.1:35000. Robolectric's socket pipes carry the bytes on the app's side.
 */
@Implements(BluetoothDevice.class)
public class BridgedBluetoothDevice extends ShadowBluetoothDevice {
    /** The addresses of the devices whose sockets the app asked for, in order. */
    public static final List<String> tried = Collections.synchronizedList(new ArrayList<String>());

    @RealObject
    private BluetoothDevice device;

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        tried.add(device.getAddress());
        BluetoothSocket socket = createRfcommSocketToServiceRecord(uuid);
        ShadowBluetoothSocket pipes = Shadow.extract(socket);
        Socket tcp = new Socket(InetAddress.getLoopbackAddress(), 35000);
        pump(pipes.getOutputStreamSink(), tcp.getOutputStream(), tcp);
        pump(tcp.getInputStream(), pipes.getInputStreamFeeder(), tcp);
        return socket;
    }

    private static void pump(final InputStream from, final OutputStream to, final Socket tcp) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            while (!tcp.isClosed()) {
                try {
                    int n = from.read(buffer);
                    if (n < 0) break;
                    to.write(buffer, 0, n);
                    to.flush();
                } catch (IOException e) {
                    // A pipe whose last writer thread ended reports it broken until the next write.
                    if (!(from instanceof PipedInputStream)) break;
                    Host.sleep(20);
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
