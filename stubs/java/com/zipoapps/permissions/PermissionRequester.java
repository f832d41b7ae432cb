/*
 * Stand-in for the library's permission requester (not served), over the framework's request:
 * d() asks for the permission, first through the rationale handler when the system wants a
 * rationale; a refusal goes to the permanently-denied handler when the system no longer asks, else
 * to the denied handler.
 */
package com.zipoapps.permissions;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class PermissionRequester {
    private final AppCompatActivity activity;
    private final String permission;
    private final ActivityResultLauncher<String> launcher;
    private Consumer<PermissionRequester> onDenied = requester -> { };
    private Consumer<PermissionRequester> onRationale = PermissionRequester::request;
    private BiConsumer<PermissionRequester, Boolean> onPermanentlyDenied = (requester, granted) -> { };

    public PermissionRequester(AppCompatActivity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onResult);
    }

    public PermissionRequester j(Consumer<PermissionRequester> onDenied) {
        this.onDenied = onDenied;
        return this;
    }

    public PermissionRequester n(Consumer<PermissionRequester> onRationale) {
        this.onRationale = onRationale;
        return this;
    }

    public PermissionRequester l(BiConsumer<PermissionRequester, Boolean> onPermanentlyDenied) {
        this.onPermanentlyDenied = onPermanentlyDenied;
        return this;
    }

    public void d() {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            onRationale.accept(this);
        } else {
            request();
        }
    }

    /** The rationale dialog; its button asks for the permission. */
    public void g(int title, int message, int positiveButton) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positiveButton, (dialog, which) -> request())
                .show();
    }

    /** The dialog that leads to the app's settings, where a permanently denied permission is given. */
    public void f(int title, int message, int positiveButton, int negativeButton) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(positiveButton, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(negativeButton, null)
                .show();
    }

    private void request() {
        launcher.launch(permission);
    }

    private void onResult(boolean granted) {
        if (granted) {
            return;
        }
        if (activity.shouldShowRequestPermissionRationale(permission)) {
            onDenied.accept(this);
        } else {
            onPermanentlyDenied.accept(this, false);
        }
    }
}
