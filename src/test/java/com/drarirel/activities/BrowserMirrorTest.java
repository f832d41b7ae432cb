package com.drarirel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.drarirel.R;
import com.drarirel.barcode.BarcodeCaptureActivity;
import com.drarirel.barcode.BarcodeCaptureAltActivity;
import com.drarirel.mirroring.ScreenRecordingService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.PairingServer;

/** Jobs 13-18, from BrowserMirrorActivity's intent, with a real browser connection on localhost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserMirrorTest {
    private static final int PORT = 18080;
    private Application app;
    private ScreenRecordingService service;
    private BrowserMirrorActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        service = Robolectric.setupService(ScreenRecordingService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenRecordingService.class), service.onBind(null));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("port", String.valueOf(PORT)).commit();
    }

    @After
    public void tearDown() {
        if (service.isServiceRunning()) {
            service.stopRecording();
        }
    }

    private void open(String mode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connection_mode", mode).commit();
        activity = Robolectric.buildActivity(BrowserMirrorActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The screen capture grant, carrying a projection that this test plays the system's part of. */
    private static Intent projectionGrant() {
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Binder binder = new Binder();
        binder.attachInterface(projection, IMediaProjection.class.getName());
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    private void answerCapture(int resultCode, Intent data) {
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BrowserMirrorActivity.activity_result_CODE_MEDIA_PROJECTION, capture.requestCode);
        shadowOf(activity).receiveResult(capture.intent, resultCode, data);
        idle();
    }

    private String snackbar() {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private void drawFrame(int color) throws Exception {
        Field reader = ScreenRecordingService.class.getDeclaredField("reader");
        reader.setAccessible(true);
        Surface surface = ((ImageReader) reader.get(service)).getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(color);
        surface.unlockCanvasAndPost(canvas);
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n' && b >= 0; b = in.read()) {
            bytes.write(b);
        }
        return bytes.toString(StandardCharsets.US_ASCII.name()).trim();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void manualModeStreamsTheScreenUntilStop() throws Exception {
        open("manual");
        String address = ((TextView) activity.findViewById(R.id.connectionInfoText)).getText().toString();
        assertTrue(address, address.contains("http://127.0.0.1:" + PORT));

        activity.findViewById(R.id.startButton).performClick();
        answerCapture(Activity.RESULT_OK, projectionGrant());
        assertTrue(service.isRecording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mirroringPanel).getVisibility());
        assertTrue(get("http://127.0.0.1:" + PORT + "/").contains("<img src=\"/stream\""));

        drawFrame(Color.RED);
        try (Socket browser = new Socket("127.0.0.1", PORT)) {
            browser.setSoTimeout(10000);
            browser.getOutputStream().write("GET /stream HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            DataInputStream in = new DataInputStream(browser.getInputStream());
            assertEquals("HTTP/1.0 200 OK", line(in));
            String header;
            int length = 0;
            while (!(header = line(in)).equals("") || length == 0) {
                if (header.startsWith("Content-Length: ")) {
                    length = Integer.parseInt(header.substring(16));
                }
            }
            byte[] jpeg = new byte[length];
            in.readFully(jpeg);
            int pixel = BitmapFactory.decodeByteArray(jpeg, 0, length).getPixel(5, 5);
            assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
            waitFor(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));

            activity.findViewById(R.id.stopButton).performClick();
            assertFalse(service.isRecording());
            assertEquals("Mirroring stopped", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.idlePanel).getVisibility());
        }
        new ServerSocket(PORT).close();
    }
}
