package com.cyrono.gomsaver.service;

import android.os.RemoteException;

import com.cyrono.gomsaver.data.MediaItem;

import java.util.List;

/**
 * Front for IEncodingService. With no remote, or on RemoteException, each call logs and returns a
 * neutral value ("", 0, false or null) instead of throwing.
 */
public class RemoteServiceWrapper {
    private IEncodingService remote;

    public RemoteServiceWrapper(IEncodingService remote) {
        this.remote = remote;
    }

    public void signalRefresh() {
        // Read once into a local so that the null check and the call use the same reference.
        IEncodingService service = this.remote;
        if (service == null) {
            return;
        }
        try {
            service.refresh();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getStatus() {
        IEncodingService service = this.remote;
        String result = "";
        if (service == null) {
            return "";
        }
        try {
            result = service.getStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wrapper names differ from the remote ones. getCount calls getTotal, getSize calls getCount,
     * getIndex calls getProgress, and getTitle calls getLabel.
     */
    public int getCount() {
        IEncodingService service = this.remote;
        int result = 0;
        if (service == null) {
            return 0;
        }
        try {
            result = service.getTotal();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the other getters, this one gives null rather than an empty value when there is no
     * remote or the call fails.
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

    public String getTitle() {
        IEncodingService service = this.remote;
        String result = "";
        if (service == null) {
            return "";
        }
        try {
            result = service.getLabel();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getIndex() {
        IEncodingService service = this.remote;
        int result = 0;
        if (service == null) {
            return 0;
        }
        try {
            result = service.getProgress();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getSize() {
        IEncodingService service = this.remote;
        int result = 0;
        if (service == null) {
            return 0;
        }
        try {
            result = service.getCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isEnabled() {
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

    public void setItems(List<MediaItem> items, boolean autostart) {
        IEncodingService service = this.remote;
        if (service == null) {
            return;
        }
        try {
            service.saveItems(items, autostart);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing maps to the remote cancel call.
     */
    public void clearItems() {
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
