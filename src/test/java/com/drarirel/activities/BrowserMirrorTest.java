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
import org.robolectric.shadows.ShadowAlertDialog;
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
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import server.PairingServer;

/** The browser mirror, from BrowserMirrorActivity's intent, with a real browser connection on localhost. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserMirrorTest {
    /**
     * The port the service's HTTP server listens on, written to the "port" preference in setUp;
     * the tests connect to it directly, and one test occupies it with its own ServerSocket.
     */
    private static final int PORT = 18080;
    private Application app;
    /**
     * setUp registers this instance's binder for ScreenRecordingService, so the activity's
     * bindService reaches the same object the tests query through isRecording and the reflected
     * reader field.
     */
    private ScreenRecordingService service;
    /**
     * Replaced by each call to open(), so it always refers to the activity instance built most
     * recently.
     */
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
        // Without this mapping, Robolectric would not connect bindService for the activity to the
        // service object created just above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ScreenRecordingService.class), service.onBind(null));
        // commit() writes synchronously, so the port is already stored when a test builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("port", String.valueOf(PORT)).commit();
    }

    @After
    public void tearDown() {
        // Stopping here closes the server socket, so the next test can bind PORT again.
        if (service.isServiceRunning()) {
            service.stopRecording();
        }
    }

    private void open(String mode) {
        // The mode is committed before setup() runs the activity's lifecycle;
        // helpButtonsOpenTheirScreensAndSettingsSetThePanels shows that the visible panels depend
        // on it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connection_mode", mode).commit();
        activity = Robolectric.buildActivity(BrowserMirrorActivity.class).setup().get();
        // Runs the tasks that startup posted to the main looper, such as delivering the bound
        // service connection.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s in all), idling the main looper on each pass
     * so that work posted from the server's threads, such as toasts and panel changes, actually
     * runs. With i = 200 the assertion fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 200);
            Thread.sleep(50);
            idle();
        }
    }

    /** The screen capture grant, carrying a projection that this test plays the system's part of. */
    private static Intent projectionGrant() {
        // Every IMediaProjection call on the proxy returns true for a boolean result, 0 for an int
        // and null otherwise, so the projection built from it accepts calls without a system
        // service.
        IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Binder binder = new Binder();
        // attachInterface makes queryLocalInterface return the proxy, so the in-process
        // asInterface call hands back the proxy rather than a remote stub.
        binder.attachInterface(projection, IMediaProjection.class.getName());
        // This is the extra that MediaProjectionManager reads the projection binder from when it
        // turns a capture result into a MediaProjection.
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    }

    private void answerCapture(int resultCode, Intent data) {
        // Takes the next pending start-for-result and fails if it is not the projection request,
        // then delivers the result as the system would.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BrowserMirrorActivity.REQUEST_CODE_MEDIA_PROJECTION, capture.requestCode);
        shadowOf(activity).receiveResult(capture.intent, resultCode, data);
        idle();
    }

    /** A view shows the text; time passes first, for a snackbar to take the place of one before it. */
    private boolean shown(String text) {
        // Advances one second of main-looper time, so a snackbar queued behind an earlier one has
        // had time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ArrayList<View> views = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case, so
        // callers may pass part of a message.
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return !views.isEmpty();
    }

    private void start() {
        activity.findViewById(R.id.startButton).performClick();
        idle();
    }

    /** Scans the code with the in-app scanner, which the camera permission opens. */
    private void scan(String code) {
        // With CAMERA granted, start opens BarcodeCaptureActivity;
        // withoutTheCameraTheAlternateScannerIsUsed shows the other scanner opening without it.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        open("auto");
        start();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // Only create() is run, which is enough for barcodeResult to set the scanner's result.
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan.intent).create().get();
        scanner.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        // Forwards the scanner's result code and intent to the mirror activity, as if the scanner
        // had finished.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Once the activity accepts the code, it asks for screen capture, which is granted here.
        answerCapture(Activity.RESULT_OK, projectionGrant());
    }

    private void drawFrame(int color) throws Exception {
        // The private "reader" ImageReader is read through reflection; a solid colour drawn onto
        // its surface gives the service a frame to encode.
        Field reader = ScreenRecordingService.class.getDeclaredField("reader");
        reader.setAccessible(true);
        Surface surface = ((ImageReader) reader.get(service)).getSurface();
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawColor(color);
        surface.unlockCanvasAndPost(canvas);
    }

    /**
     * Reads bytes up to '\n' or end of stream and trims the result, which removes the '\r' of
     * CRLF. For example, "Content-Length: 512\r\n" becomes "Content-Length: 512".
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n' && b >= 0; b = in.read()) {
            bytes.write(b);
        }
        return bytes.toString(StandardCharsets.US_ASCII.name()).trim();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // For a non-200 status the error stream is read, so the body comes back instead of an
        // exception.
        try (InputStream in = connection.getResponseCode() == 200 ? connection.getInputStream() : connection.getErrorStream()) {
            // Prefixes the status, so a body "abc" served with 200 becomes "200 abc"; callers
            // strip the first four characters or compare against the whole string.
            return connection.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void manualModeStreamsTheScreenUntilStop() throws Exception {
        open("manual");
        String address = ((TextView) activity.findViewById(R.id.connectionInfoText)).getText().toString();
        // In manual mode, the address text combines the Wi-Fi IP with the port preference.
        assertTrue(address, address.contains("http://127.0.0.1:" + PORT));

        start();
        answerCapture(Activity.RESULT_OK, projectionGrant());
        assertTrue(service.isRecording());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mirroringPanel).getVisibility());
        // The index page embeds the stream as an image.
        assertTrue(get("http://127.0.0.1:" + PORT + "/").contains("<img src=\"/stream\""));

        // The frame is drawn before the browser connects, so the first JPEG served is red.
        drawFrame(Color.RED);
        try (Socket browser = new Socket("127.0.0.1", PORT)) {
            browser.setSoTimeout(10000);
            // Clears earlier toasts, so the later "Connected" check can only match a toast from
            // this connection.
            ShadowToast.reset();
            // A raw socket is used because the stream response does not end, so it has to be
            // parsed by hand.
            browser.getOutputStream().write("GET /stream HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            DataInputStream in = new DataInputStream(browser.getInputStream());
            assertEquals("HTTP/1.0 200 OK", line(in));
            String header;
            int length = 0;
            // The "|| length == 0" keeps reading past blank lines seen before any Content-Length.
            // For example, the blank line ending the response headers (length 0) is skipped, then
            // "Content-Length: N" sets length, and the next blank line stops the loop just before
            // the JPEG bytes.
            while (!(header = line(in)).equals("") || length == 0) {
                if (header.startsWith("Content-Length: ")) {
                    // 16 is the length of "Content-Length: ".
                    length = Integer.parseInt(header.substring(16));
                }
            }
            byte[] jpeg = new byte[length];
            in.readFully(jpeg);
            int pixel = BitmapFactory.decodeByteArray(jpeg, 0, length).getPixel(5, 5);
            // JPEG compression shifts colours slightly, so pixel (5,5) is checked against
            // thresholds rather than for an exact red.
            assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60);
            // The "Connected" toast is posted from the server's thread, hence the polling.
            waitFor(() -> "Connected".equals(ShadowToast.getTextOfLatestToast()));
            // A second activity built while the stream runs also shows the mirroring panel, so the
            // panel follows the running service rather than the first instance's state.
            BrowserMirrorActivity reopened = Robolectric.buildActivity(BrowserMirrorActivity.class).setup().get();
            idle();
            assertEquals(View.VISIBLE, reopened.findViewById(R.id.mirroringPanel).getVisibility());

            activity.findViewById(R.id.stopButton).performClick();
            // The stop click takes effect synchronously: recording has ended and the toast is up
            // without idling.
            assertFalse(service.isRecording());
            assertEquals("Mirroring stopped", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.idlePanel).getVisibility());
        }
        // The accepting thread lets go of the port a moment after the stop.
        waitFor(() -> {
            // Binding succeeds only after the service has closed its listener; try-with-resources
            // releases the socket again at once.
            try (ServerSocket free = new ServerSocket(PORT)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    @Test
    public void aBrowserLeavingEndsTheConnection() throws Exception {
        open("manual");
        start();
        answerCapture(Activity.RESULT_OK, projectionGrant());
        drawFrame(Color.BLUE);
        try (Socket browser = new Socket("127.0.0.1", PORT)) {
            browser.getOutputStream().write("GET /stream HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Reading one byte makes sure the server has begun streaming before the socket closes,
            // which the service then reports as "Disconnected".
            browser.getInputStream().read();
        }
        waitFor(() -> "Disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.idlePanel).getVisibility());
    }

    @Test
    public void pairingCodeTellsTheBrowserWhereThePhoneIs() throws Exception {
        // The app is fed a code issued by this server, and the test then asks the same server
        // which address the phone reported.
        PairingServer pairing = new PairingServer(18091);
        try {
            // substring(4) removes the "200 " prefix added by get().
            String code = get("http://127.0.0.1:18091/code").substring(4);
            scan(code);
            String query = "http://127.0.0.1:18091/browser?code=" + code;
            // Polls until the server's answer for the code is the phone's stream URL, which is
            // sent only after capture has started.
            waitFor(() -> {
                try {
                    return get(query).equals("200 http://127.0.0.1:" + PORT + "/");
                } catch (IOException e) {
                    return false;
                }
            });
            // No browser comes: after 38 s the session stops and the Wi-Fi help is offered.
            waitFor(() -> {
                // Each pass advances 38 s of main-looper time before checking whether recording
                // has stopped.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(38));
                return !service.isRecording();
            });
            assertTrue(shown("No browser connected"));
        } finally {
            pairing.stop();
        }
    }

    @Test
    public void refusedPairingReleasesTheCapture() throws Exception {
        PairingServer pairing = new PairingServer(18091);
        try {
            scan("sma0sma");
            // The pairing server turns down this code, and the activity reports that in a
            // snackbar.
            waitFor(() -> shown("The pairing server did not take the code"));
            // After the refusal the service is no longer running, so the capture was not kept.
            assertFalse(service.isServiceRunning());
        } finally {
            pairing.stop();
        }
    }

    @Test
    public void withoutTheCameraTheAlternateScannerIsUsed() {
        // CAMERA is not granted in this test, so start opens the alternate scanner, with request
        // code 9010.
        open("auto");
        start();
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9010, scan.requestCode);
        assertEquals(BarcodeCaptureAltActivity.class.getName(), scan.intent.getComponent().getClassName());
        // A RESULT_OK result with no SCAN_RESULT extra gives the "Could not read the code" toast.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Could not read the code", ShadowToast.getTextOfLatestToast());
        // A readable text that the activity rejects as a pairing code is reported in a snackbar
        // rather than a toast.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "SMA1SMA"));
        idle();
        assertTrue(shown("This is not a pairing code"));
    }

    @Test
    public void startFailuresShowTheirSnackbarAndReleaseTheCapture() throws Exception {
        open("manual");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // With Wi-Fi off, the mirror menu action shows a snackbar instead of starting.
        wifi.setWifiEnabled(false);
        shadowOf(activity).clickMenuItem(R.id.action_mirror);
        assertTrue(shown("Wi-Fi is off"));
        wifi.setWifiEnabled(true);

        start();
        // Refusing the capture request leaves only the snackbar.
        answerCapture(Activity.RESULT_CANCELED, null);
        assertTrue(shown("Screen capture was not allowed"));

        // Holding PORT here makes the service's bind fail, so the start is abandoned and the
        // service is not left running.
        try (ServerSocket taken = new ServerSocket(PORT)) {
            start();
            answerCapture(Activity.RESULT_OK, projectionGrant());
            assertTrue(shown("The port is in use"));
            assertFalse(service.isServiceRunning());
        }
        start();
        // An empty result intent carries no projection binder, which leads to the general start
        // failure.
        answerCapture(Activity.RESULT_OK, new Intent());
        assertTrue(shown("Mirroring could not start"));
        assertFalse(service.isServiceRunning());
        // Stop with nothing running offers the rating prompt.
        activity.findViewById(R.id.stopButton).performClick();
        assertEquals("Rate us", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void helpButtonsOpenTheirScreensAndSettingsSetThePanels() {
        open("auto");
        // Auto mode, set by open("auto"), hides the manual instructions.
        assertEquals(View.GONE, activity.findViewById(R.id.manualInstructionsPanel).getVisibility());
        // The two arrays are parallel: button i must open screen i.
        int[] buttons = {R.id.tutorialButton, R.id.wifiHelpButton, R.id.browserHelpButton, R.id.slowHelpButton};
        Class<?>[] screens = {TutorialActivity.class, WifiHelpActivity.class, BrowserHelpActivity.class, SlowHelpActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        activity.findViewById(R.id.settingsButton).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connection_mode", "manual").commit();
        // The mode changes while settings are open; RESULT_OK makes the activity read it again and
        // show the manual panel.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.manualInstructionsPanel).getVisibility());
    }
}
