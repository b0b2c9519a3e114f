/*
 * Draws a cash button that shows the stored coin balance and switches between on and off drawables
 * depending on whether the balance is positive. While the view is attached to a window, a
 * broadcast receiver listens for coin-update broadcasts and calls update. update assigns the coin
 * property, and its setter recomputes allowAcquisition, whose setter in turn rebinds the
 * drawables. action synchronizes coins, makes a click open the host app's launch activity, and
 * shows the current balance.
 */
package com.zenrovel.sdk.cashbutton.core.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppDataStore
import com.zenrovel.sdk.cashbutton.core.common.NotifyHelper
import com.zenrovel.sdk.cashbutton.core.extension.toLocale
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.flow.Flower
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

class CashButtonInCashPop @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    companion object {
        const val NAME = "CashButtonInCashPop"
    }

    /**
     * This is set to true once the receiver has been registered. unregisterReceivers checks it, so
     * a detach that happens before any attach skips unregistering.
     */
    private var isRegisterReceiver: Boolean = false
    private val actionReceiver: BroadcastReceiver
    /**
     * The setter rebinds the drawables on every assignment, even when the value does not change.
     * The initial value does not run the setter.
     */
    private var allowAcquisition: Boolean = true
        set(value) {
            field = value
            setButtonStateBind()
        }
    /**
     * Example: a balance of 0 sets allowAcquisition to false and shows the off look, while a
     * balance of 3 gives the on look. The private setter means only update changes this value.
     */
    var coin: Int = 0
        private set(value) {
            field = value
            allowAcquisition = value > 0

            val coinText = findViewById<TextView>(R.id.avt_cp_cccl_tv_coin)
            coinText.text = value.toLocale
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.avtcb_ly_component_cashpop_cashbutton, this)
        // The receiver reacts only to the coin-update action. A null intent or any other action is
        // ignored.
        actionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                intent?.let {
                    when (it.action) {
                        Flower.ACTION_NAME_COIN_UPDATE -> {
                            update()
                        }
                    }
                }
            }
        }
    }

    private fun registerReceivers() {
        LogTracer.i { "$NAME -> registerReceivers" }
        IntentFilter().apply {
            addAction(Flower.ACTION_NAME_COIN_UPDATE)

            context.registerReceiver(actionReceiver, this)
        }
        isRegisterReceiver = true
    }

    /**
     * Both branches make all three children visible and differ only in their drawables. Alpha is
     * reset to 1 on each rebind.
     */
    private fun setButtonStateBind() {
        this.alpha = 1f
        if (allowAcquisition) {
            findViewById<FrameLayout>(R.id.avt_cp_cccl_cashpop_cash_button_frame).setBackgroundResource(R.drawable.avtcb_vd_cashbutton_frame_on)
            findViewById<ImageView>(R.id.avt_cp_cccl_cashbutton_hole).setImageResource(R.drawable.avtcb_vd_in_cashpop_cashbutton_hole_on)
            findViewById<ImageView>(R.id.avt_cp_cccl_cashbutton_coin).setImageResource(R.drawable.avtcb_vd_cashbutton_coin_on)
            findViewById<TextView>(R.id.avt_cp_cccl_tv_coin).toVisible(true)
            findViewById<ImageView>(R.id.avt_cp_cccl_cashbutton_hole).toVisible(true)
            findViewById<ImageView>(R.id.avt_cp_cccl_cashbutton_coin).toVisible(true)
        } else {
            findViewById<FrameLayout>(R.id.avt_cp_cccl_cashpop_cash_button_frame).setBackgroundResource(R.drawable.avtcb_vd_cashbutton_frame_off)
            findViewById<ImageView>(R.id.avt_cp_cccl_cashbutton_hole).setImageResource(R.drawable.avtcb_vd_in_cashpop_cashbutton_hole_off)
            findViewById<ImageView>(R.id.avt_cp_cccl_cashbutton_coin).setImageResource(R.drawable.avtcb_vd_cashbutton_coin_off)
            findViewById<TextView>(R.id.avt_cp_cccl_tv_coin).toVisible(true)
            findViewById<ImageView>(R.id.avt_cp_cccl_cashbutton_hole).toVisible(true)
            findViewById<ImageView>(R.id.avt_cp_cccl_cashbutton_coin).toVisible(true)
        }
    }

    private fun unregisterReceivers() {
        LogTracer.i { "$NAME -> unregisterReceivers" }
        if (isRegisterReceiver) {
            try {
                // The service notification is refreshed before unregistering. Any exception from
                // either call is logged instead of being thrown.
                NotifyHelper.updateServiceNotification(context)
                context.unregisterReceiver(actionReceiver)
            } catch (e: Exception) {
                LogTracer.e { "$NAME-> unregisterReceivers -> exception: ${e.message}" }
            }
        }
    }

    /**
     * If the package has no launch intent, a click does nothing. NEW_TASK is required because the
     * activity may be started from a non-Activity context.
     */
    internal fun action() {

        AppDataStore.Coin.synchronization()
        setOnClickListener {
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            intent?.let {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                context.startActivity(it)
            }
        }
        // The label is filled from the balance currently stored, right after the synchronization
        // call.
        update()
    }

    /**
     * Registration is tied to attachment, so coin broadcasts reach this view only while it is on
     * screen.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registerReceivers()
        LogTracer.i { "$NAME -> onAttachedToWindow" }
    }

    /**
     * This is paired with onAttachedToWindow to release the receiver registered there.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterReceivers()
        LogTracer.i { "$NAME -> onDetachedFromWindow" }
    }

    /**
     * Assigning coin runs its setter, which updates both the label and the on or off state.
     */
    fun update() {
        coin = AppDataStore.Coin.balance
    }
}
