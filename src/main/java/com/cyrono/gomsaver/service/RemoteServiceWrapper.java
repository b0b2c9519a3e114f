/*
 * Wraps an IEncodingService binder so that callers query save progress, counts, items and status,
 * and start, cancel or clear notifications, without handling remote failures. Each method copies
 * the field into a local, returns a neutral value when it is null, and otherwise makes the remote
 * call. A RemoteException is printed and swallowed, so a dead service looks the same as one that
 * is idle.
 */
package com.cyrono.gomsaver.service;

import android.os.RemoteException;

import com.cyrono.gomsaver.data.MediaItem;

import java.util.List;

/**
 * Front for IEncodingService. With no remote, or on RemoteException, each call logs and returns a
 * neutral value ("", 0, false or null) instead of throwing.
 */
public class RemoteServiceWrapper {
    /**
     * May be null; every method checks it before calling.
     */
    private IEncodingService remote;

    public RemoteServiceWrapper(IEncodingService remote) {
        this.remote = remote;
    }

    /**
     * With no service or a failed call, notifications are left as they were, and the caller is not
     * told.
     */
    public void clearNotifications() {
        IEncodingService service = this.remote;
        if (service == null) {
            return;
        }
        try {
            service.clearNotifications();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty string means no service or a failed call as well as a real empty name.
     */
    public String getFileName() {
        IEncodingService service = this.remote;
        String result = "";
        if (service == null) {
            return "";
        }
        try {
            result = service.getFileName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A result of 0 is also returned when the service is missing or the call fails, so it cannot
     * be told apart from zero unsaved items.
     */
    public int getUnsavedCount() {
        IEncodingService service = this.remote;
        int result = 0;
        if (service == null) {
            return 0;
        }
        try {
            result = service.getUnsavedCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the string getters, this returns null rather than an empty value, so callers must
     * check for null.
     */
    public List<MediaItem> getItems() {
        IEncodingService service = this.remote;
        List<MediaItem> result = null;
        if (service == null) {
            return null;
        }
        try {
            result = service.getItems();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getStatusMessage() {
        IEncodingService service = this.remote;
        String result = "";
        if (service == null) {
            return "";
        }
        try {
            result = service.getStatusMessage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getSavedCount() {
        IEncodingService service = this.remote;
        int result = 0;
        if (service == null) {
            return 0;
        }
        try {
            result = service.getSavedCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getProgressPercent() {
        IEncodingService service = this.remote;
        int result = 0;
        if (service == null) {
            return 0;
        }
        try {
            result = service.getProgressPercent();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A missing or failing service reports not running.
     */
    public boolean isRunning() {
        IEncodingService service = this.remote;
        boolean result = false;
        if (service == null) {
            return false;
        }
        try {
            result = service.isRunning();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * If there is no service or the call fails, the items are not saved and no error reaches the
     * caller.
     */
    public void saveItems(List<MediaItem> items, boolean wifiOnly) {
        IEncodingService service = this.remote;
        if (service == null) {
            return;
        }
        try {
            service.saveItems(items, wifiOnly);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like saveItems, a cancel that does not reach the service is silently dropped.
     */
    public void cancel() {
        IEncodingService service = this.remote;
        if (service == null) {
            return;
        }
        try {
            service.cancel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
