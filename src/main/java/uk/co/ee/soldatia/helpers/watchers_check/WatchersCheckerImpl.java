/*
 * Keeps a WebSocket to the watchers service. On connect it sends the stored params as JSON, then
 * parses incoming text frames and reports audience lists or likes to the callback. Listener
 * methods update a connected flag that isConnected reads. The constructor only builds the client,
 * so connect must be called before anything arrives.
 */
package uk.co.ee.soldatia.helpers.watchers_check;

import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.gson.Gson;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.ee.soldatia.helpers.Logger;

public class WatchersCheckerImpl implements WatchersChecker {

    public static final String TAG = WatchersCheckerImpl.class.getSimpleName();
    protected WatchersCheckParams mParams;
    protected WatchersCheckerCallback mCallback;
    protected Gson mGson = new Gson();
    private WebSocketClient mClient;
    /**
     * Written by the listener callbacks and read through isConnected; volatile makes each write
     * visible to other threads.
     */
    private volatile boolean mIsConnected;

    public WatchersCheckerImpl(WatchersCheckParams params, final WatchersCheckerCallback callback, String watchersSocketUrl) {
        mParams = params;
        mCallback = callback;
        mClient = new WebSocketClient(URI.create(watchersSocketUrl), new WebSocketClient.Listener() {

            @Override
            public void onConnect() {
                Logger.d(TAG, "Connected!");
                // The params are serialized at connect time, so the first frame carries mParams as
                // it stands then. The flag turns true only after that send.
                String jParams = mGson.toJson(mParams);
                Logger.d(TAG, "sending params: " + jParams);
                mClient.send(jParams);
                mIsConnected = true;
            }

            @Override
            public void onMessage(String message) {
                Logger.d(TAG, String.format("Got string message! %s", message));
                handleMessage(message);
            }

            // Binary frames are ignored; only text frames are parsed.
            @Override
            public void onMessage(byte[] data) {

            }

            @Override
            public void onDisconnect(int code, String reason) {
                Logger.d(TAG, String.format("Disconnected! Code: %d Reason: %s", code, reason));
                mIsConnected = false;
            }

            @Override
            public void onError(Exception error) {
                Logger.e(TAG, "Error!" + error.toString());
                mIsConnected = false;
                // A failed connect or a dropped socket carries no code of its own: -1.
                if (mCallback != null)
                    mCallback.onSocketConnectionError(-1);
            }

        }, null);
    }

    @Override
    public void connect() {
        mClient.connect();
    }

    @Override
    public void disconnect() {
        mClient.disconnect();
    }

    @Override
    public boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public void like(WatchersCheckParams params) {
        // Sends at once with no check of mIsConnected. The given params are serialized as they
        // are, not merged with mParams.
        String jParams = mGson.toJson(params);
        mClient.send(jParams);
    }

    /**
     * Handles two shapes: an object with a "watchersData" array plus a top-level "eventId", or one
     * with a "watcherLiked" object. Other messages are dropped. Any parse failure, including
     * non-JSON text, is logged at debug level and no callback fires.
     */
    private void handleMessage(String message) {
        try {
            JSONObject jMessage = new JSONObject(message);
            if (jMessage.has("watchersData")) {
                List<Watcher> watchers = new LinkedList<>();
                JSONArray jWatchers = jMessage.getJSONArray("watchersData");
                for (int i = 0; i < jWatchers.length(); i++) {
                    JSONObject jWatcher = jWatchers.getJSONObject(i);
                    // An entry missing identifier, name or imageLink still counts, as a guest
                    // Watcher, so the list is as long as the array. For example, three entries
                    // with one incomplete give two real watchers and one guest.
                    if (jWatcher.has("identifier") && jWatcher.has("name") && jWatcher.has("imageLink")) {
                        watchers.add(new Watcher(jWatcher.getString("identifier"), jWatcher.getString("name"), jWatcher.getString("imageLink")));
                    } else {
                        watchers.add(new Watcher());
                    }
                }

                // eventId is read only after the list is built; if it is absent, getString throws
                // and the list is discarded.
                if (mCallback != null)
                    mCallback.onViewersAudienceChanged(jMessage.getString("eventId"), watchers);
            } else if (jMessage.has("watcherLiked")) {
                JSONObject jLikedWatcher = jMessage.getJSONObject("watcherLiked");
                if (mCallback != null)
                    mCallback.onWatcherLiked(jLikedWatcher.getString("identifier"));
            }
        } catch (Exception e) {
            Logger.d(TAG, Log.getStackTraceString(e));
        }
    }

    public class Watcher {

        private String id;
        private String name;
        private String imageLink;

        /**
         * Guest fallback: the id and the image are the same drawable URI, so every guest shares
         * one id.
         */
        public Watcher() {
            this("android.resource://uk.co.ee.soldatia/drawable/guest_user", "Guest User", "android.resource://uk.co.ee.soldatia/drawable/guest_user");
        }

        public Watcher(String id, String name, String imageLink) {
            this.id = id;
            this.name = name;
            this.imageLink = imageLink;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImageLink() {
            return imageLink;
        }

        /**
         * Equality and hash use only the id, so all guest Watchers equal one another.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof Watcher))
                return false;
            Watcher watcher = (Watcher) o;
            return getId().equals(watcher.getId());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getId());
        }
    }

}
