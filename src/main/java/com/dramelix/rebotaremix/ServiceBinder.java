package com.dramelix.rebotaremix;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder extends Binder {
    /**
     * The bound service, held weakly so a client that keeps the binder does not keep the service.
     */
    public final WeakReference<Service> serviceRef;

    public ServiceBinder(Service s) {
        serviceRef = new WeakReference<>(s);
    }
}
