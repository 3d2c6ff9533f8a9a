package eu.ixvetix.streamer;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.*;

import eu.ixvetix.streamer.manager.CameraManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScratchTest {
    @Test
    public void run() throws Exception {
        ShadowMediaCodec.CodecConfig.Codec copy = (in, out) -> out.put(in);
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, copy));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096, copy));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] a, int off, int n, boolean b) {
                try { Thread.sleep(20); } catch (InterruptedException e) { }
                return n;
            }
        });
        org.robolectric.shadows.ShadowLog.stream = System.out;
        CameraManager cm = new CameraManager();
        Camera.Parameters p = cm.getCamera().getParameters();
        System.out.println("SIZES " + p.getSupportedPreviewSizes() + " " + p.getSupportedVideoSizes() + " " + p.getPreviewSize());
        RtmpStreamer s = RtmpStreamer.getInstance();
        s.setResolution(640, 480);
        final StringBuilder events = new StringBuilder();
        s.init(cm, "rtmp://x/y", 2000, 800, 200, 1500, 640, 480, st -> events.append(st).append(','), RuntimeEnvironment.getApplication(), () -> events.append("T"));
        s.startStreamer();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<StreamerService> c = Robolectric.buildService(StreamerService.class, i).create();
        c.startCommand(0, 1);
        for (int k = 0; k < 100 && FfmpegNdkStandIn.streamingUrl() == null; k++) Thread.sleep(20);
        System.out.println("URL " + FfmpegNdkStandIn.streamingUrl() + " events " + events);
        Thread.sleep(300);
        shadowOf(cm.getCamera()).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        Thread.sleep(500);
        s.stopStreamer();
        c.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        Thread.sleep(1000);
        System.out.println("events " + events);
    }
}
