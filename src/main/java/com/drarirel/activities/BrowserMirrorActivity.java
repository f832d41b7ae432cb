/*
 * Drives a screen-mirroring session: it asks the system for screen-capture permission, binds a
 * ScreenRecordingService, and then either pairs through a scanned QR code (auto mode) or shows an
 * address and port to type in (manual mode). The toolbar item and the start button both go through
 * toggleMirroring. A valid pairing code leads to requestScreenCapture, whose answer comes back in
 * onActivityResult and continues in onProjectionGranted, which starts a MirrorConnectTask in auto
 * mode. The task answers through onPairingResult, which arms a timeout that the
 * connection-established broadcast cancels. The bound service, the pairing code and the mirroring
 * flag are shared, and they decide which panels and which menu icon are shown.
 */
package com.drarirel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.drarirel.R;
import com.drarirel.barcode.BarcodeCaptureActivity;
import com.drarirel.barcode.BarcodeCaptureAltActivity;
import com.drarirel.mirroring.RecordingServiceConnection;
import com.drarirel.mirroring.ScreenRecordingService;
import com.drarirel.util.HTMLTextView;

import settings.PremiumManager;

import java.net.BindException;

import projection.ProjectionResult;

import pairing.BarcodeCallback;
import pairing.MirrorConnectTask;

import helpers.AppActions;
import helpers.AppInfo;
import helpers.MirrorStateHelper;
import helpers.NetworkHelper;
import helpers.PermissionHelper;
import helpers.PermissionStateHelper;
import helpers.SnackbarHelper;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import startup.InitHelper;

public class BrowserMirrorActivity extends AppCompatActivity implements BarcodeCallback {

    /**
     * Null until onCreateOptionsMenu runs, so showMirroringUi and showIdleUi check it before
     * changing the icon.
     */
    private MenuItem mirrorMenuItem;
    private LinearLayout idlePanel;
    private LinearLayout mirroringPanel;

    private Button startButton;
    private Button stopButton;

    /**
     * Follows which panel is showing; onCreateOptionsMenu reads it to pick the icon when the menu
     * is built after a state change.
     */
    private boolean mirroring;

    /**
     * Set by a valid scan and cleared when a new scan starts; onProjectionGranted passes it to the
     * service and to the connect task, so it must be set before the capture answer arrives.
     */
    private String pairingCode;

    private LinearLayout manualInstructionsPanel;
    private LinearLayout connectedHeaderPanel;
    private LinearLayout connectedButtonsPanel;
    private LinearLayout connectionInfoPanel;
    private LinearLayout waitingPanel;
    private LinearLayout browserHelpButton;

    private ProjectionResult projectionResult;
    /**
     * Null until the connection reports the service ready, so every caller checks it before use.
     */
    private ScreenRecordingService screenRecordingService;

    private BroadcastReceiver connectedReceiver;
    private BroadcastReceiver disconnectedReceiver;

    /**
     * Posted for 38000 ms after a successful pairing and removed when the connected broadcast
     * arrives or the activity is destroyed; if it runs, the session is stopped and Wi-Fi help is
     * offered.
     */
    private Runnable timeoutRunnable;

    private HTMLTextView connectionInfoText;
    private ProgressBar progressBar;
    private FrameLayout progressOverlay;
    private TextView progressText;
    private Handler handler;

    private ConstraintLayout rootLayout;

    final private String eventQrScanned = "qr_scanned";
    final private String eventSessionStarted = "mirror_session_started";
    final private String modeKey = "mode";
    final private String modeManual = "manual";
    final private String modeAuto = "auto";


    private PremiumManager premiumManager;
    private RecordingServiceConnection recordingServiceConnection;
    /**
     * Launcher for the primary scanner, registered as a field initializer because the Activity
     * Result API needs registration before the activity starts. Only RESULT_OK results are
     * forwarded, so a cancelled scan shows nothing here; the cancelled-scan toast in
     * handleQrResult is reached only through onActivityResult.
     */
    ActivityResultLauncher<Intent> qrScanLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK)
                        handleQrResult(result.getResultCode(), result.getData());


                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_chromecast);

        // The settings must be loaded before updateViewState and the mode checks read them.
        premiumManager = PremiumManager.getInstance(getApplicationContext());
        premiumManager.initialize();
        premiumManager.loadSettings();
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        InitHelper.init(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rootLayout = findViewById(R.id.rootLayout);

        idlePanel = findViewById(R.id.idlePanel);
        mirroringPanel = findViewById(R.id.mirroringPanel);

        // The runnable and handler must exist before a pairing result can post the timeout or a
        // receiver can remove it.
        timeoutRunnable = this::showWifiHelpSnackbar;
        handler = new Handler();

        // bindProgressViews has to run first: it looks up startButton and stopButton, which
        // bindViews then wires to listeners, so swapping the two calls would throw on a null
        // button.
        bindProgressViews();

        bindViews();

        // Registered here and unregistered in onDestroy, so both receivers follow the activity's
        // lifetime.
        registerConnectionReceivers();

        PermissionHelper.checkPermissions(this);

        // Needs the panels found in bindViews.
        updateViewState();

        AppActions.loadBanner(this,null);
    }

    /**
     * Shows one of two panel sets, chosen by the mode setting. Auto mode shows the connected
     * header, the buttons and the browser help. Manual mode refreshes the address text and shows
     * the instructions and the waiting panel. It is called at start, after every toggle and when
     * settings return. Exceptions are printed and not rethrown.
     */
    private void updateViewState() {
        try {
            if (premiumManager.isAutoModeAvailable()) {

                manualInstructionsPanel.setVisibility(View.GONE);
                connectionInfoPanel.setVisibility(View.GONE);
                waitingPanel.setVisibility(View.GONE);
                browserHelpButton.setVisibility(View.VISIBLE);

                connectedHeaderPanel.setVisibility(View.VISIBLE);
                connectedButtonsPanel.setVisibility(View.VISIBLE);

            } else {
                updateConnectionInfo();
                connectionInfoPanel.setVisibility(View.VISIBLE);

                manualInstructionsPanel.setVisibility(View.VISIBLE);
                waitingPanel.setVisibility(View.VISIBLE);
                browserHelpButton.setVisibility(View.GONE);

                connectedHeaderPanel.setVisibility(View.GONE);
                connectedButtonsPanel.setVisibility(View.GONE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles results of the fallback scanner started with request code 9010; parseActivityResult
     * yields null contents when the scan was cancelled or read nothing, and that shows the
     * could-not-read toast.
     */
    private void handleAltScanResult(int resultCode, Intent data) {


        IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
        if (result.getContents() == null) {
            showToast(getString(R.string.could_not_read_barcode));
        } else {
            String contents = result.getContents();
            if (contents != null) {
                handlePairingCode(contents);
            } else {
                showToast(getString(R.string.could_not_read_barcode));
            }
        }

    }

    /**
     * Reads the Barcode parcelable stored under the "Barcode" key and passes its raw value on. A
     * missing intent or a null raw value gives the could-not-read toast, and a non-OK result gives
     * the cancelled toast.
     */
    private void handleQrResult(int resultCode, Intent data) {
        System.out.println("QRRESULT");
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Barcode barcode = data.getParcelableExtra("Barcode");
                String contents = barcode.rawValue;


                if (contents != null) {
                    handlePairingCode(contents);
                } else {
                    showToast(getString(R.string.could_not_read_barcode));
                }
            } else {
                showToast(getString(R.string.could_not_read_barcode));
            }

        } else {
            showToast(getString(R.string.cancelled_scan));
        }
    }

    /**
     * A code that passes isValidPairingCode is stored, then capture permission is requested and
     * the service is bound. The capture answer arrives later, so pairingCode is already set when
     * onProjectionGranted reads it. Errors go to the console and Crashlytics. An invalid code only
     * shows a snackbar and leaves pairingCode unchanged.
     */
    private void handlePairingCode(String pairingCodeString) {
        if (isValidPairingCode(pairingCodeString)) {
            try {
                AppActions.logEvent(eventQrScanned, null);
                pairingCode = pairingCodeString;
                requestScreenCapture();
                bindRecordingService();
                Bundle bundle = new Bundle();
                // Tags the session event with auto mode; startManualMirroring sets the manual tag
                // instead.
                bundle.putString(modeKey, modeAuto);


                AppActions.logEvent(eventSessionStarted, bundle);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }


        } else {
            Snackbar.make(rootLayout, getString(R.string.invalid_barcode), Snackbar.LENGTH_LONG)
                    .setAction(getString(R.string.retry), null).show();
        }
    }

    /**
     * A new connection is created on every call (onResume and each session start) and the one
     * before it is unbound. When the service is ready, the UI is synced to whether it is already
     * recording.
     */
    private void bindRecordingService() {
        RecordingServiceConnection previousConnection = recordingServiceConnection;
        recordingServiceConnection = new RecordingServiceConnection(this) {
            @Override

            public void onServiceReady(ScreenRecordingService service) {
                // Cached so the toggle, stop and projection code can reach the service; the panels
                // are then synced to whether it is already recording.
                screenRecordingService = service;

                if (screenRecordingService.isRecording()) {
                    showMirroringUi();
                    showConnectedToast();
                } else {
                    showIdleUi();
                }
            }

        };
        recordingServiceConnection.bind();
        if (previousConnection != null)
            unbindService(previousConnection);
    }


    /**
     * Only the overlay is hidden; the bar and text visibility set by showProgress are left as they
     * are.
     */
    private void hideProgress() {
        progressOverlay.setVisibility(View.GONE);
    }

    private void bindProgressViews() {
        progressOverlay = findViewById(R.id.progressOverlay);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);


        startButton = findViewById(R.id.startButton);
        stopButton = findViewById(R.id.stopButton);
    }

    /**
     * Runs from timeoutRunnable when no connection broadcast came in time. It clears the overlay,
     * stops the session (which also returns to idle) and resets lastConnectionTime, then offers a
     * help action that opens WifiHelpActivity.
     */
    private void showWifiHelpSnackbar() {
        hideProgress();
        stopMirroringSession();
        lastConnectionTime = 0;
        SnackbarHelper.showActionSnackbar(
                rootLayout,
                R.string.connection_failed,
                5,
                getString(R.string.help),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getApplicationContext(), WifiHelpActivity.class));
                    }
                }
        );
    }

    /**
     * Shares toggleMirroring with the toolbar item, so this button also stops an active recording
     * or acts while the service is unbound.
     */
    private void onStartButtonClick(View view) {
        toggleMirroring();
    }

    /**
     * Stops without checking the service state first and may end with the rating prompt.
     */
    private void onStopButtonClick(View view) {
        stopMirror();
    }

    private void onTutorialClick(View view) {


        openTutorial();

    }

    private void onWifiHelpClick(View view) {
        startActivity(new Intent(getApplicationContext(), WifiHelpActivity.class));
    }

    private void onBrowserHelpClick(View view) {
        startActivity(new Intent(getApplicationContext(), BrowserHelpActivity.class));
    }

    private void onSlowHelpClick(View view) {
        startActivity(new Intent(getApplicationContext(), SlowHelpActivity.class));
    }

    private void onSettingsClick(View view) {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        // The result comes back as REQUEST_CODE_SETTINGS, and onActivityResult then
        // reapplies the mode to the panels.
        startActivityForResult(intent, REQUEST_CODE_SETTINGS);
    }

    private void openTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);

        startActivity(intent);
    }

    /**
     * Uses startButton and stopButton without looking them up, so bindProgressViews must have run
     * before it.
     */
    private void bindViews() {


        connectedHeaderPanel = findViewById(R.id.connectedHeaderPanel);
        startButton.setOnClickListener(this::onStartButtonClick);

        stopButton.setOnClickListener(this::onStopButtonClick);

        manualInstructionsPanel = findViewById(R.id.manualInstructionsPanel);
        LinearLayout tutorialButton = findViewById(R.id.tutorialButton);
        tutorialButton.setOnClickListener(this::onTutorialClick);

        LinearLayout wifiHelpButton = findViewById(R.id.wifiHelpButton);
        wifiHelpButton.setOnClickListener(this::onWifiHelpClick);

        browserHelpButton = findViewById(R.id.browserHelpButton);
        browserHelpButton.setOnClickListener(this::onBrowserHelpClick);

        LinearLayout slowHelpButton = findViewById(R.id.slowHelpButton);
        slowHelpButton.setOnClickListener(this::onSlowHelpClick);

        LinearLayout settingsButton = findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(this::onSettingsClick);

        connectedButtonsPanel = findViewById(R.id.connectedButtonsPanel);

        waitingPanel = findViewById(R.id.waitingPanel);
        connectionInfoPanel = findViewById(R.id.connectionInfoPanel);

        connectionInfoText = findViewById(R.id.connectionInfoText);
    }

    /**
     * The flag is set first so that a menu built later shows the stop icon; the icon is changed
     * here only when the menu already exists.
     */
    private void showMirroringUi() {
        mirroring = true;

        idlePanel.setVisibility(View.GONE);
        mirroringPanel.setVisibility(View.VISIBLE);
        if (mirrorMenuItem != null)
            mirrorMenuItem.setIcon(R.drawable.ic_stop_white_24dp);
    }

    /**
     * Besides switching the panels and the icon, it hides the progress overlay and clears
     * lastConnectionTime, so each return to idle also ends the connecting state.
     */
    private void showIdleUi() {
        mirroring = false;

        idlePanel.setVisibility(View.VISIBLE);
        mirroringPanel.setVisibility(View.GONE);
        if (mirrorMenuItem != null)
            mirrorMenuItem.setIcon(R.drawable.ic_play_arrow_white_24dp);
        hideProgress();
        if (lastConnectionTime > 0) {

            lastConnectionTime = 0;

        }

    }

    private void showStoppedToast() {
        Toast.makeText(getApplicationContext(), R.string.stopped_mirroring, Toast.LENGTH_SHORT)
                .show();
    }

    private void showConnectedToast() {
        Toast.makeText(getApplicationContext(), R.string.connected_status, Toast.LENGTH_SHORT).show();
    }

    private void showDisconnectedToast() {
        Toast.makeText(getApplicationContext(), R.string.disconnected_status, Toast.LENGTH_SHORT)
                .show();
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // The text is reset to the connecting string each time before the overlay is shown.
        progressText.setText(getResources().getString(R.string.connecting));
        progressOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Clears any earlier pairing code so that a new session cannot reuse it. It opens the primary
     * scanner when camera permission is granted and the fallback scanner otherwise. Exceptions are
     * only printed.
     */
    private void launchQrScanner() {
        try {

            pairingCode = null;
            boolean grantedCamera = PermissionHelper.isCameraGranted(this);
            if (grantedCamera) {
                Intent intent = new Intent(this, BarcodeCaptureActivity.class);
                qrScanLauncher.launch(intent);
            } else {
                startAltScanner();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void retryAltScanner() {
        startAltScanner();
    }

    /**
     * Starts the zxing fallback scanner, limited to QR codes, with BarcodeCaptureAltActivity as
     * the capture screen. Its result returns to onActivityResult under request code 9010, which
     * must match the branch there. If launching throws, the error goes to Crashlytics and a
     * snackbar offers a close action that exits the process.
     */
    private void startAltScanner() {

        try {


            IntentIntegrator integrator = new IntentIntegrator(BrowserMirrorActivity.this);
            integrator.setPrompt("");
            integrator.setCaptureActivity(BarcodeCaptureAltActivity.class);
            integrator.setCameraId(0);

            integrator.setBeepEnabled(false);
            integrator.setOrientationLocked(true);
            integrator.setBarcodeImageEnabled(true);
            integrator.setDesiredBarcodeFormats("QR_CODE");
            integrator.setRequestCode(9010);
            integrator.setOrientationLocked(false);
            integrator.initiateScan();


        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

            SnackbarHelper.showActionSnackbar(
                    rootLayout,
                    R.string.permission_camera_says_denied_temporary,
                    10,
                    getString(R.string.close),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                System.exit(0);
                            } catch (Exception e1) {

                            }

                        }
                    }
            );


        }


    }

    /**
     * Manual mode needs no pairing code: it requests capture and binds the service, and
     * onProjectionGranted then shows the address and port instead of starting a connect task.
     */
    private void startManualMirroring() {
        try {

            requestScreenCapture();
            bindRecordingService();
            Bundle bundle = new Bundle();
            bundle.putString(modeKey, modeManual);

            AppActions.logEvent(eventSessionStarted, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stopRecording is called only while isServiceRunning() is true.
     */
    private void stopRecordingService() {
        if (screenRecordingService != null) {
            if (screenRecordingService.isServiceRunning()) {
                screenRecordingService.stopRecording();
            }
        }
    }

    /**
     * The rating prompt appears only when stopMirroringSession reports that nothing was running,
     * which includes the case where the service is not bound.
     */
    private void stopMirror() {
        if (!stopMirroringSession()) {
            AppActions.showRatingPrompt(this);
        }
    }


    /**
     * Starts only when the service is bound and not recording; with no bound service, or with an
     * active recording, it stops instead. Starting needs Wi-Fi connected. Auto mode then also
     * needs an active hotspot and goes on to a QR scan, while manual mode starts capture directly.
     * The panels are refreshed at the end on every path.
     */
    private void toggleMirroring() {
        if (screenRecordingService != null && !screenRecordingService.isRecording()) {


            if (!NetworkHelper.isWifiConnected(this.getApplicationContext())) {
                Snackbar.make(rootLayout, R.string.wifi_is_off, Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.retry), null).show();
            } else if (premiumManager.isAutoModeAvailable()) {

                if (NetworkHelper.isHotspotActive(this.getApplicationContext())) {


                    // With permission, launchQrScanner is used; without it, the fallback scanner.
                    // If that call throws, the snackbar text depends on whether the camera
                    // permission is permanently denied, and both close actions exit the process.
                    boolean grantedCamera = PermissionHelper.isCameraGranted(this);


                    if (grantedCamera) {
                        launchQrScanner();
                    } else {
                        try {
                            retryAltScanner();
                        } catch (Exception e) {
                            boolean isPermanentlyDenied = PermissionStateHelper.isPermanentlyDenied(this);
                            if (isPermanentlyDenied) {
                                SnackbarHelper.showActionSnackbar(
                                        rootLayout,
                                        R.string.permission_camera_says_denied_permanent,
                                        10,
                                        getString(R.string.close),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    System.exit(0);
                                                } catch (Exception e2) {

                                                }

                                            }
                                        }
                                );
                            } else {
                                SnackbarHelper.showActionSnackbar(
                                        rootLayout,
                                        R.string.permission_camera_says_denied_temporary,
                                        10,
                                        getString(R.string.close),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                try {
                                                    System.exit(0);
                                                } catch (Exception e2) {

                                                }

                                            }
                                        }
                                );
                            }

                        }
                    }


                } else {
                    // Auto mode without an active hotspot ends here with an error and no capture
                    // request.
                    SnackbarHelper.showErrorSnackbar(
                            rootLayout,
                            R.string.hotspot_not_active,
                            5
                    );
                }

            } else {
                startManualMirroring();
            }
        } else {

            stopMirror();
        }
        updateViewState();
    }


    private void updateConnectionInfo() {

        try {

            String ipAddress = "0.0.0.0";
            if (NetworkHelper.isWifiConnected(getApplicationContext()))
                ipAddress = NetworkHelper.getIpAddress(getApplicationContext());
            int port = premiumManager.getPort();
            String message = getResources().getString(
                    R.string.instructions,
                    ipAddress,
                    port
            );


            connectionInfoText.setText(Html.fromHtml(message));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set when the connected broadcast arrives and reset to 0 on return to idle or on timeout, so
     * it is nonzero only while a connection is up.
     */
    private long lastConnectionTime;

    /**
     * The action strings are matched exactly, so they must equal those sent for connect and
     * disconnect.
     */
    private void registerConnectionReceivers() {

        // On connection: hide the overlay, record the time, and remove the pending timeout so the
        // Wi-Fi help does not fire; the task then moves to the back if that setting is on.
        connectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideProgress();
                showConnectedToast();
                lastConnectionTime = System.currentTimeMillis();


                handler.removeCallbacks(timeoutRunnable);
                if (premiumManager.shouldMoveToBackground())
                    sendToBackground();


            }
        };

        registerReceiver(
                connectedReceiver,
                new IntentFilter("com.drarirel.connection_established")
        );

        disconnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The disconnect is acted on only while isConnectionAlive returns true; otherwise
                // the broadcast is ignored and the UI is left as it is.
                if (premiumManager.isConnectionAlive()) {
                    showIdleUi();
                    showDisconnectedToast();
                }

            }
        };

        registerReceiver(
                disconnectedReceiver,
                new IntentFilter("com.drarirel.connection_lost")
        );

    }

    /**
     * The whole string must start and end with the literal "sma", with only lowercase letters and
     * digits between. For example, "sma1a2sma" and "smasma" pass, while "SMA1sma" fails. A null
     * argument would throw, and both scan handlers pass only non-null values.
     */
    public boolean isValidPairingCode(String str) {
        return str.matches("^sma[a-z0-9]*sma$");
    }


    /**
     * Moves the whole task behind others without finishing it; any exception is ignored.
     */
    public void sendToBackground() {

        try {
            moveTaskToBack(true);
        } catch (Exception e) {

        }

    }

    @Override
    public void onPairingResult(boolean success) {
        if (success) {
            // Show the Wi-Fi help if no connection arrives in time
            handler.postDelayed(timeoutRunnable, 38000);
        } else {
            SnackbarHelper.showErrorSnackbar(rootLayout, R.string.pairing_no_response, 5);
            hideProgress();
            showIdleUi();
            stopRecordingService();
        }
    }

    /**
     * Dispatches by request code: the two scanner codes, the projection code, the settings code
     * (which reapplies the mode) and the premium-refresh code, which acts only on RESULT_OK. super
     * is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 9001) {
            handleQrResult(resultCode, data);
        } else if (requestCode == 9010) {
            handleAltScanResult(resultCode, data);
        } else if (requestCode == REQUEST_CODE_MEDIA_PROJECTION) {
            onProjectionGranted(resultCode, data);
        } else if (requestCode == REQUEST_CODE_CAST) {
            // Cast results need no handling
        } else if (requestCode == REQUEST_CODE_SETTINGS) {
            updateViewState();
        } else if (requestCode == 14001
                && resultCode == RESULT_OK) {
            if (premiumManager != null)
                premiumManager.refreshPremium();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The user's answer arrives in onActivityResult under REQUEST_CODE_MEDIA_PROJECTION.
     */
    public void requestScreenCapture() {

        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(
                Context.MEDIA_PROJECTION_SERVICE
        );
        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
        startActivityForResult(captureIntent, REQUEST_CODE_MEDIA_PROJECTION);
    }

    /**
     * Continues a session after the capture answer. On RESULT_OK it wraps the grant, marks
     * mirroring active, attaches the grant to the service if one is bound, and then starts the
     * auto-mode connect task or shows the manual address. A BindException shows the port-in-use
     * error and clears app state; any other failure shows a generic error and goes to Crashlytics;
     * both return to idle and stop the service. A denial stops the session.
     */
    private void onProjectionGranted(int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            try {
                projectionResult = new ProjectionResult(resultCode, data);
                MirrorStateHelper.setActive(this, true);
                if (screenRecordingService != null)
                    screenRecordingService.attachProjection(projectionResult, pairingCode);
                showMirroringUi();
                String ipAddress = NetworkHelper.getIpAddress(getApplicationContext());

                int port = premiumManager.getPort();

                if (premiumManager.isAutoModeAvailable()) {
                    showProgress();
                    int quality = premiumManager.getQuality();
                    // The audio value is inverted: enabled gives 0 and disabled gives 1, unlike
                    // flash, where supported gives 1.
                    int audio = (premiumManager.isAudioEnabled()) ? 0 : 1;
                    int flash = AppActions.isFlashSupported() ? 1 : 0;
                    int versionCode = AppInfo.getVersionCode(this);

                    // The task gets the pairing code, this device's address and port, the stream
                    // settings and the version code; this activity is passed as its
                    // BarcodeCallback.
                    MirrorConnectTask mirrorConnectTask = new MirrorConnectTask(pairingCode, ipAddress,port, quality, audio, flash, versionCode,rootLayout,this);
                    mirrorConnectTask.execute();
                } else {
                    updateConnectionInfo();
                    SnackbarHelper.showInfoSnackbar(rootLayout, R.string.connected_status, 1);
                }


            } catch (BindException e) {
                hideProgress();
                showIdleUi();
                SnackbarHelper.showErrorSnackbar(rootLayout, R.string.port_in_use, 5);
                AppInfo.clearState();
                stopRecordingService();
            } catch (Exception e) {
                e.printStackTrace();
                hideProgress();
                showIdleUi();
                SnackbarHelper.showErrorSnackbar(rootLayout, R.string.cannot_start_mirroring, 5);
                stopRecordingService();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            stopMirroringSession();
            SnackbarHelper.showErrorSnackbar(rootLayout, R.string.capture_denied_info, 5);
        }

    }

    /**
     * Returns true only when the service reports running, and then stops its recording. Otherwise
     * stopRecordingService runs on a separate thread.
     */
    public boolean stopMirroringSession() {
        boolean wasRunning = false;

        // Mirroring is marked inactive and the idle panels are shown on every path, before the
        // service is looked at; only a running service gets the stopped toast.
        MirrorStateHelper.setActive(this, false);
        showIdleUi();
        if (screenRecordingService != null) {
            if (screenRecordingService.isServiceRunning()) {
                showStoppedToast();
                stopRecordingService();
                wasRunning = true;
            } else {
                showDisconnectedToast();
                // A bound service that reports not running gets its stop attempt on a background
                // thread instead of the UI thread.
                new Thread(() -> stopRecordingService()).start();
            }
        } else {
            showDisconnectedToast();
        }
        return wasRunning;
    }


    @Override
    protected void onDestroy() {
        // Unregisters both receivers from onCreate and removes a pending timeout, so that
        // showWifiHelpSnackbar cannot run on a destroyed activity; the latest connection from
        // bindRecordingService is unbound.
        unregisterReceiver(connectedReceiver);
        unregisterReceiver(disconnectedReceiver);
        handler.removeCallbacks(timeoutRunnable);
        if (recordingServiceConnection != null)
            unbindService(recordingServiceConnection);

        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);


        // Kept so that showMirroringUi and showIdleUi can change the icon later; the first icon
        // follows the mirroring flag.
        mirrorMenuItem = menu.findItem(R.id.action_mirror);
        if (mirroring) {
            mirrorMenuItem.setIcon(R.drawable.ic_stop_white_24dp);

        } else {
            mirrorMenuItem.setIcon(R.drawable.ic_play_arrow_white_24dp);
        }
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Request codes routed in onActivityResult; the cast code has an empty branch there.
     */
    public static final int REQUEST_CODE_CAST = 6001;
    public static final int REQUEST_CODE_MEDIA_PROJECTION = 7001;
    public static final int REQUEST_CODE_SETTINGS = 8001;
    @Override
    protected void onResume() {
        super.onResume();

        // Rebinding on every resume replaces the previous connection, so the panels are resynced
        // with the service's recording state each time the activity returns.
        bindRecordingService();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // The mirror item acts like the start button, and home closes the activity; super is
        // called in every case and supplies the return value.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_mirror:
                toggleMirroring();
                break;
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
