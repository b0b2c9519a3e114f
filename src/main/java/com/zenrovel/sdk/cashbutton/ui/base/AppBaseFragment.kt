/*
 * Base fragment that gives subclasses an application-context Glide manager and an isAvailable
 * check, so callbacks can confirm the fragment is still usable before touching it. onDestroy sets
 * a private flag that makes isAvailable return false from then on.
 */
package com.zenrovel.sdk.cashbutton.ui.base

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zenrovel.sdk.cashbutton.CashButtonConfig
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.bumptech.glide.Glide

abstract class AppBaseFragment : Fragment() {

    /**
     * Returns true only when the fragment is not destroyed, has an activity and is added. Any
     * exception is logged and returns false.
     */
    fun isAvailable(): Boolean {
        if (isDestroyed) return false
        return try {
            this.activity != null && isAdded
        } catch (e: Exception) {
            LogTracer.e { "${this.javaClass.simpleName} -> isAvailable -> Exception:{ ${e.message} }" }
            false
        }
    }

    /**
     * Set once in onDestroy and never reset.
     */
    private var isDestroyed = false

    protected val glider = Glide.with(CashButtonConfig.appContext)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogTracer.i { "${this.javaClass.simpleName} -> LifeCycle -> onCreate(isDestroyed:${isDestroyed})" }
    }

    override fun onDestroy() {
        super.onDestroy()
        isDestroyed = true
        LogTracer.i { "${this.javaClass.simpleName} -> LifeCycle -> onDestroy(isDestroyed:${isDestroyed})" }
    }
}
