/*
 * attachProjection shows a foreground notification and turns the projection into a virtual display
 * that draws into an ImageReader on a capture HandlerThread. It then opens a ServerSocket whose
 * accept loop runs on its own thread, and each client gets a further thread. onFrame encodes each
 * image to JPEG and stores it in frame, waking streaming threads through notifyAll on the
 * service's monitor. stream waits on that monitor and writes the current frame as one multipart
 * part. stopRecording also runs when the system ends the projection, and it tears this down:
 * clearing projection ends each stream loop at its next check, and closing the socket ends the
 * accept loop.
 */
package com.drarirel.mirroring;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;

import androidx.core.app.NotificationCompat;

import com.drarirel.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import projection.ProjectionResult;
import settings.PremiumManager;
import startup.InitHelper;

/**
 * Captures the screen through the user's MediaProjection into an ImageReader and serves it on the
 * configured port to a web browser: an HTML page at / and, at /stream, a live multipart stream of
 * the captured frames as JPEG at the quality setting.
 */
public class ScreenRecordingService extends Service {
    /**
     * Both actions are sent through broadcast(): the first when a /stream response begins, the
     * second when that stream ends for any reason.
     */
    public static final String ACTION_CONNECTION_ESTABLISHED = "com.drarirel.connection_established";
    public static final String ACTION_CONNECTION_LOST = "com.drarirel.connection_lost";
    /**
     * The page only embeds /stream as an image, so the browser's second request for that image
     * starts the frame stream.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head><meta name=\"viewport\" "
            + "content=\"width=device-width\"></head><body style=\"margin:0;background:#000\">"
            + "<img src=\"/stream\" style=\"display:block;margin:auto;max-width:100%;max-height:100vh\">"
            + "</body></html>";

    /** Hands the service itself to clients in this process. */
    public class LocalBinder extends Binder {
        public ScreenRecordingService getService() {
            return ScreenRecordingService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private HandlerThread captureThread;
    /**
     * It is volatile because client threads read it through isRecording while stopRecording clears
     * it; null means no capture.
     */
    private volatile MediaProjection projection;
    private VirtualDisplay display;
    private ImageReader reader;
    private ServerSocket serverSocket;
    /**
     * Set after startForeground and cleared in stopRecording.
     */
    private boolean foreground;
    private int quality;
    /**
     * Holds the latest JPEG. onFrame replaces it as a whole under the service's lock and stream
     * reads it. It is null before the first frame and after stopRecording.
     */
    private byte[] frame;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * True from the moment attachProjection stores the projection until stopRecording clears it.
     */
    public boolean isRecording() {
        return projection != null;
    }

    /** Whether the service runs in the foreground, holding a capture or its port. */
    public boolean isServiceRunning() {
        return foreground;
    }

    /**
     * Takes the projection and starts serving on the configured port; a BindException tells that
     * the port is taken. The pairing code is only the browser's way to find this phone: the page
     * is served the same way with or without it.
     */
    public void attachProjection(ProjectionResult result, String pairingCode) throws IOException {
        PremiumManager settings = PremiumManager.getInstance(getApplicationContext());
        // Quality is read once per attach, so a changed setting only counts from the next session.
        quality = settings.getQuality();
        // Starting the service, and not only binding it, keeps it alive after clients unbind,
        // until stopSelf in stopRecording.
        startService(new Intent(this, ScreenRecordingService.class));
        Notification notification = new NotificationCompat.Builder(this, InitHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.connected_status))
                .build();
        // From Android Q the foreground service must name the media projection type; older
        // versions take no type argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
        foreground = true;

        // The projection callback, the ImageReader listener and the virtual display all use this
        // one thread, so onFrame calls never overlap.
        captureThread = new HandlerThread("capture");
        captureThread.start();
        Handler handler = new Handler(captureThread.getLooper());
        MediaProjection mediaProjection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE))
                .getMediaProjection(result.getResultCode(), result.getData());
        // When the user or the system ends the capture, the service stops its streams and port the
        // same way a client's stopRecording does.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopRecording();
            }
        }, handler);
        projection = mediaProjection;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The reader is screen-sized and uses RGBA to match the ARGB_8888 copy in onFrame. It
        // holds at most 2 images, so onFrame must close each one for new frames to keep arriving.
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::onFrame, handler);
        // AUTO_MIRROR makes the virtual display show the device's own screen, drawn into the
        // reader's surface.
        display = mediaProjection.createVirtualDisplay("mirror", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, handler);

        ServerSocket server = new ServerSocket(settings.getPort());
        // The local copy lets the accept thread keep its socket even after stopRecording sets the
        // field to null.
        serverSocket = server;
        // serve blocks in accept on this new thread, so attachProjection returns at once.
        new Thread(() -> serve(server)).start();
    }

    /** Ends the capture and the streams and frees the port. */
    public synchronized void stopRecording() {
        // Clearing projection first makes isRecording false before the waiting streams are woken,
        // so each stream loop exits at its next check.
        MediaProjection mediaProjection = projection;
        projection = null;
        // Each resource is released only if present and is then nulled, so a second call skips it.
        // The display goes before the reader it draws into.
        if (display != null) {
            display.release();
            display = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (captureThread != null) {
            captureThread.quit();
            captureThread = null;
        }
        // Closing the socket makes the blocked accept throw, which ends serve's loop.
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
        serverSocket = null;
        frame = null;
        // Wakes every thread waiting in stream, so it sees the cleared state now instead of after
        // up to a second. The method is synchronized so that this call holds the monitor.
        notifyAll();
        foreground = false;
        // Passing true also removes the notification, and stopSelf ends the started state begun in
        // attachProjection.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Runs on the capture thread for each available image: it copies the first plane into a
     * bitmap, crops it, compresses it to JPEG at the quality setting and publishes the bytes.
     */
    private void onFrame(ImageReader imageReader) {
        // try-with-resources closes the Image, which frees one of the reader's 2 slots.
        try (Image image = imageReader.acquireNextImage()) {
            // acquireNextImage returns null when no image is ready.
            if (image == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            // Rows may be padded, so the bitmap width is rowStride / pixelStride. For example,
            // 1080 pixels at 4 bytes each in a 4352-byte row gives a 1088-wide bitmap, so the
            // buffer copy fits exactly.
            Bitmap bitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(),
                    image.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(plane.getBuffer());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Cropping to the image's real width drops the padding columns before compression.
            Bitmap.createBitmap(bitmap, 0, 0, image.getWidth(), image.getHeight())
                    .compress(Bitmap.CompressFormat.JPEG, quality, jpeg);
            // Only the swap and the wake-up hold the lock; the slower encoding above does not.
            synchronized (this) {
                frame = jpeg.toByteArray();
                notifyAll();
            }
        }
    }

    private void serve(ServerSocket server) {
        // The loop runs until the socket is closed. Any IOException from accept, including the one
        // caused by closing, ends this thread.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                // One thread per connection, so a long-running /stream never blocks the next
                // accept.
                new Thread(() -> answer(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void answer(Socket client) {
        try (Socket socket = client) {
            // Only the request line is read, so the method and path alone decide the answer and
            // the headers are ignored.
            String request = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            OutputStream out = socket.getOutputStream();
            // Any other request, an empty connection included, gets the page. startsWith also
            // matches a path such as /stream?t=1.
            if (request == null || !request.startsWith("GET /stream")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + PAGE).getBytes(StandardCharsets.UTF_8));
                return;
            }
            out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            // The finally pairs each established broadcast with exactly one lost broadcast, even
            // when a write fails.
            broadcast(ACTION_CONNECTION_ESTABLISHED);
            try {
                stream(out);
            } finally {
                broadcast(ACTION_CONNECTION_LOST);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    /** Sends each new frame, and the last one again every second, which tells when the browser left. */
    private void stream(OutputStream out) throws IOException, InterruptedException {
        // When the browser leaves, the next write throws IOException. The finally in answer then
        // broadcasts the loss, and answer's catch ends the thread quietly.
        while (isRecording()) {
            byte[] jpeg;
            synchronized (this) {
                // wait returns on a new frame's notifyAll or after 1000 ms. In both cases the
                // current frame is sent, so an unchanged screen still produces one part per
                // second.
                wait(1000);
                jpeg = frame;
            }
            // Nothing is written until the first frame exists.
            if (jpeg != null) {
                // The boundary matches the one declared in the response header. Content-Length is
                // the JPEG's byte count, for example 45000 for a 45000-byte frame.
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }
    }

    private void broadcast(String action) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }
}
