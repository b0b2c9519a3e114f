package com.cyrono.gomsaver.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.cyrono.gomsaver.service.EncodingService;
import com.cyrono.gomsaver.service.IEncodingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the part of Android's activity manager that Robolectric leaves out: it creates the
 * app's encoding service as the system would and hands the service's own binder to the app's
 * bindService calls.
 */
public final class ServiceHost {

    private ServiceHost() {
    }

    public static EncodingService encodingService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, EncodingService.class).setAction(IEncodingService.class.getName());
        EncodingService service = Robolectric.buildService(EncodingService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EncodingService.class), service.onBind(bind));
        return service;
    }
}
