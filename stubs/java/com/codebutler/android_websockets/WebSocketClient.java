// Replacement for the android-websockets client: the members the app calls, handed on to Java-WebSocket
// (org.java_websocket). The listener is called on Java-WebSocket's connection thread. A wss URI goes through
// the JVM's default SSL socket factory.
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private final URI mUri;
    private final Listener mListener;
    private final Map<String, String> mExtraHeaders = new LinkedHashMap<String, String>();
    private volatile org.java_websocket.client.WebSocketClient mSocket;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mUri = uri;
        mListener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                mExtraHeaders.put(header.getName(), header.getValue());
            }
        }
    }

    /**
     * Each connect opens a new connection, as a Java-WebSocket client connects only once.
     */
    public synchronized void connect() {
        org.java_websocket.client.WebSocketClient socket = mSocket;
        if (socket != null && !socket.isClosed()) {
            return;
        }
        mSocket = new org.java_websocket.client.WebSocketClient(mUri, mExtraHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception error) {
                mListener.onError(error);
            }
        };
        mSocket.connect();
    }

    public synchronized void disconnect() {
        if (mSocket != null) {
            mSocket.close();
        }
    }

    /**
     * A frame that can't be sent is reported to the listener's onError.
     */
    public void send(String data) {
        org.java_websocket.client.WebSocketClient socket = mSocket;
        try {
            if (socket == null) {
                throw new WebsocketNotConnectedException();
            }
            socket.send(data);
        } catch (WebsocketNotConnectedException e) {
            mListener.onError(e);
        }
    }
}
