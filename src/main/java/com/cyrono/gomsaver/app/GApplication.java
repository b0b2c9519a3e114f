package com.cyrono.gomsaver.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import androidx.multidex.MultiDexApplication;

import com.cyrono.encodinglibrary.resolution.ResolutionSelector;
import com.cyrono.gomsaver.service.EncodingService;
import com.cyrono.gomsaver.service.IEncodingService;
import com.cyrono.gomsaver.service.NewPictureJob;
import com.cyrono.gomsaver.service.RemoteServiceWrapper;
import com.cyrono.gomsaver.util.Logger;
import com.google.gson.Gson;

/**
 * Application object holding the process-wide instance and the binding to the encoding service.
 */
public class GApplication extends MultiDexApplication {

    private static GApplication instance;

    private RemoteServiceWrapper workingManager;

    /**
     * onCreate stores the running application here, so calls after startup get that object.
     */
    public static synchronized GApplication getInstance() {
        if (instance == null) {
            instance = new GApplication();
        }
        return instance;
    }

    private IEncodingService encodingService;
    /**
     * workingManager stays null until onServiceConnected runs and again once the service is
     * disconnected, so callers must handle a null manager.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called when the connection with the service has been established;
            // wrap the binder so the rest of the app can talk to the service.

            Logger.debug("GApplication", "onServiceConnected name:" + name + " service:" + service);

            encodingService = IEncodingService.EncodingServiceStub.asInterface(service);
            workingManager = new RemoteServiceWrapper(encodingService);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service has been
            // unexpectedly disconnected.
            Logger.debug("GApplication", "onServiceDisconnected name:" + name);
            encodingService = null;
            workingManager = null;
        }
    };

    public void bindEncodingService() {
        Intent intent = new Intent(this, EncodingService.class);
        intent.setAction(IEncodingService.class.getName());
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public RemoteServiceWrapper getWorkingManager() {
        return workingManager;
    }

    public void startEncodingService() {
        startService(new Intent(this, EncodingService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the work below so getInstance returns this object during and after startup.
        instance = this;

        // The job is scheduled only when the preference is on and the device runs API 24 or
        // higher.
        if (PreferenceStore.getShowNewPictureNotification(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NewPictureJob.scheduleJob(this);
        }

        // The resolution tiers are rebuilt and stored as JSON in preferences on every process
        // start.
        ResolutionSelector selector = new ResolutionSelector();
        selector.populateTiers();

        PreferenceStore.setAvailableResolution(this, new Gson().toJson(selector.getTiers()));
    }
}
