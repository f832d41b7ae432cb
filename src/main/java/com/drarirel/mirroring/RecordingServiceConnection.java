/*
 * Binds ScreenRecordingService for callers in this process. A caller subclasses this, implements
 * onServiceReady and calls bind. When the system connects, the binder is cast to the service's
 * LocalBinder, which hands over the service object itself.
 */
package com.drarirel.mirroring;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/** Binds the screen-recording service and hands it on once it is connected. */
public abstract class RecordingServiceConnection implements ServiceConnection {
    private final Context context;

    public RecordingServiceConnection(Context context) {
        this.context = context;
    }

    public void bind() {
        // BIND_AUTO_CREATE creates the service if it is not running yet.
        context.bindService(new Intent(context, ScreenRecordingService.class), this, Context.BIND_AUTO_CREATE);
    }

    public abstract void onServiceReady(ScreenRecordingService service);

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast only works for the LocalBinder returned by the service's onBind, so the binding
        // must be to that service.
        onServiceReady(((ScreenRecordingService.LocalBinder) binder).getService());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
