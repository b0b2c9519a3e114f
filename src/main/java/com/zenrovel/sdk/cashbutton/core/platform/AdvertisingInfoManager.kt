/*
 * Reads the device advertising ID and its limit-ad-tracking flag by binding to the Google Play
 * services identifier service and calling it through raw Binder transactions.
 * requestAdvertisingInfo binds with an AdvertisingConnection and blocks on that connection's
 * one-slot queue until onServiceConnected hands over the binder. It then wraps the binder in
 * AdvertisingInterface, makes two calls and unbinds in a finally block. The caller must be off the
 * main thread, because ServiceConnection callbacks normally arrive there and the wait would never
 * end.
 */
package com.zenrovel.sdk.cashbutton.core.platform

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue

internal object AdvertisingInfoManager {

    private const val NAME: String = "AdvertisingInfoManager"

    @Throws(Exception::class)
    fun requestAdvertisingInfo(context: Context): AdInfo {
        // The binder wait has no timeout, so running it on the thread that delivers
        // onServiceConnected would hang.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("Cannot be called from the main thread")
        }

        // throws when the Play Store is not installed
        context.packageManager.getPackageInfo("com.android.vending", 0)
        val connection = AdvertisingConnection()
        val intent = Intent("com.google.android.gms.ads.identifier.service.START")
        intent.setPackage("com.google.android.gms")
        // A false result means binding never started, so no binder will ever reach the queue.
        if (!context.applicationContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw IOException("Google Play connection failed")
        }
        try {
            // getBinder blocks until the binder arrives, with no timeout.
            val adInterface = AdvertisingInterface(connection.getBinder())
            val id = adInterface.getId()
            val isLimitEnabled = adInterface.isLimitAdTrackingEnabled(true)
            return AdInfo(id, isLimitEnabled)
        } finally {
            // Unbinds after both calls, and also when either call throws.
            context.applicationContext.unbindService(connection)
        }
    }

    class AdInfo(val id: String, val isLimitAdTrackingEnabled: Boolean)

    internal class AdvertisingConnection : ServiceConnection {
        /**
         * Makes getBinder single-use: a second call throws even though the queue is then empty.
         */
        private var retrieved = false
        /**
         * Capacity 1 holds exactly the one binder handed from the callback to the waiting caller.
         */
        private val queue: LinkedBlockingQueue<IBinder> = LinkedBlockingQueue(1)

        fun getBinder(): IBinder {
            if (this.retrieved) {
                throw IllegalStateException()
            }

            this.retrieved = true
            return this.queue.take()
        }

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            try {
                // put waits if an earlier binder still fills the slot; an interrupt is only
                // logged, so the waiting caller keeps blocking.
                this.queue.put(service)
            } catch (exception: InterruptedException) {
                LogTracer.e(NAME) {
                    "AdvertisingConnection -> onServiceConnected -> InterruptedException:${exception.message}"
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
        }
    }

    private class AdvertisingInterface(private val binder: IBinder) : IInterface {

        @Throws(RemoteException::class)
        fun getId(): String {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                // Both calls send this interface token first and then a transaction code: 1 for
                // the ID here, 2 for the flag below.
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                this.binder.transact(1, data, reply, 0)
                // Rethrows any exception the service wrote into the reply before the payload is
                // read; a null string comes back as "".
                reply.readException()
                return reply.readString() ?: ""
            } finally {
                reply.recycle()
                data.recycle()
            }
        }

        override fun asBinder(): IBinder {
            return this.binder
        }

        @Throws(RemoteException::class)
        fun isLimitAdTrackingEnabled(enabled: Boolean): Boolean {
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService")
                // The flag is sent as an int (true→1, false→0), and any nonzero reply int reads as
                // true.
                data.writeInt(if (enabled) 1 else 0)
                this.binder.transact(2, data, reply, 0)
                reply.readException()
                return 0 != reply.readInt()
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }
}
