/*
 * Stand-in (stubs/) for the native ffmpegndk libraries that FfmpegNdk loads, which can't be had.
 * Robolectric, the host, runs FfmpegNdk's native methods here instead (registered in
 * src/test/resources/robolectric.properties); its library loading is skipped. It takes init, the
 * codec configurations, the headers and the packets, and keeps the packet queue that the sender
 * loop reads. It sends nothing.
 */
package eu.ixvetix.streamer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

@Implements(FfmpegNdk.class)
public class FfmpegNdkStandIn {

    private static boolean sInitialized;
    private static volatile String sUrl;
    private static byte[] sVideoProbe;
    private static byte[] sAudioProbe;
    private static final ConcurrentLinkedQueue<byte[]> sPackets = new ConcurrentLinkedQueue<>();

    /** The url that the stream was started to, until the data is released. */
    public static String streamingUrl() {
        return sUrl;
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized void init() {
        sInitialized = true;
    }

    /** 0 when the stream is opened, negative without init or url. */
    @Implementation
    protected static synchronized int startStreaming(String rtmpUrl) {
        if (!sInitialized || rtmpUrl == null) {
            return -1;
        }
        sUrl = rtmpUrl;
        return 0;
    }

    @Implementation
    protected static synchronized void setVideoProbeData(ByteBuffer data, int size, int width, int height, int type, int rate) {
        sVideoProbe = copy(data, size);
    }

    @Implementation
    protected static synchronized void setAudioProbeData(ByteBuffer data, int size, int rate, int bits) {
        sAudioProbe = copy(data, size);
    }

    /** The headers need an open stream and both codec configurations. */
    @Implementation
    protected static synchronized boolean writeHeaders(int fps, int bitrate, int width, int height) {
        return sUrl != null && sVideoProbe != null && sAudioProbe != null;
    }

    @Implementation
    protected static void enqueuePacket(ByteBuffer data, int index, int size, int flags, long pts) {
        sPackets.add(copy(data, size));
    }

    @Implementation
    protected static boolean haveDataPackets() {
        return !sPackets.isEmpty();
    }

    /** Takes one packet off the queue; its size, or -1 when there was none. */
    @Implementation
    protected static int deque() {
        byte[] packet = sPackets.poll();
        return packet == null ? -1 : packet.length;
    }

    @Implementation
    protected static void flushPacketQueue() {
        sPackets.clear();
    }

    @Implementation
    protected static synchronized void releaseData() {
        sPackets.clear();
        sUrl = null;
        sVideoProbe = null;
        sAudioProbe = null;
    }

    private static byte[] copy(ByteBuffer data, int size) {
        byte[] bytes = new byte[size];
        data.duplicate().get(bytes);
        return bytes;
    }
}
