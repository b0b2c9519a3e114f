/*
 * Builds a header bar from an inflated layout with a title, an optional close icon and an optional
 * balance display. Styleable attributes read once in init set the title, close-icon visibility and
 * two flags. visibleBalance controls the balance views and the new-balance dot. Adding
 * actionBalance makes the balance area clickable. The balance text and dot come from
 * AppDataStore.Cash.balance and PrefRepository.IsNew.cashBalance in init and again on every
 * refreshBalance call.
 */
package com.zenrovel.sdk.cashbutton.core.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppDataStore
import com.zenrovel.sdk.cashbutton.core.extension.toLocale
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository
import com.zenrovel.sdk.cashbutton.core.widget.ticker.TickerView
import com.zenrovel.sdk.cashbutton.ui.history.CashHistoryListActivity

class HeaderBaseView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Kept as fields because refreshBalance still needs visibleBalance after init. Both stay false
     * unless the attributes set them.
     */
    private var visibleBalance = false
    private var actionBalance = false

    init {
        LayoutInflater.from(context).inflate(R.layout.avtcb_ly_component_header_base, this)

        context.obtainStyledAttributes(attrs, R.styleable.HeaderBaseView).apply {
            try {
                // When the title attribute is absent, the layout's own title text is left
                // unchanged.
                getString(R.styleable.HeaderBaseView_title)?.let {
                    findViewById<TextView>(R.id.avt_cp_chbl_tv_header_title).text = it
                }

                getBoolean(R.styleable.HeaderBaseView_hbv_visible_close, false).let { value ->
                    findViewById<ImageView>(R.id.avt_cp_chbl_iv_header_close).toVisible(value)
                }

                visibleBalance = getBoolean(R.styleable.HeaderBaseView_hbv_visible_balance, false)
                actionBalance = getBoolean(R.styleable.HeaderBaseView_hbv_action_balance, false)
                findViewById<ImageView>(R.id.avt_cp_chbl_iv_header_balance_icon).toVisible(visibleBalance)
                findViewById<TickerView>(R.id.avt_cp_chbl_tv_header_balance).toVisible(visibleBalance)
                // A click hides the dot and clears the stored flag, so later refreshBalance calls
                // keep the dot hidden. The history screen opens only when the context is an
                // Activity; otherwise the dot is cleared and nothing else happens.
                if (visibleBalance && actionBalance) {
                    findViewById<LinearLayout>(R.id.avt_cp_chbl_ly_balance).setOnClickListener {
                        findViewById<View>(R.id.avt_cp_chbl_vw_header_balance_dot).toVisible(false)
                        PrefRepository.IsNew.cashBalance = false
                        if (context is Activity) {
                            CashHistoryListActivity.start(context)
                        }
                    }
                }
            } catch (ex: Exception) {
                // Reading errors are logged and not rethrown, and the flags keep whatever values
                // were set before the failure.
                LogTracer.e { "HeaderBaseView -> obtainStyledAttributes -> ${ex.message}" }
            } finally {
                recycle()
            }
        }



        // Runs after the attribute block, so the dot rule below sees the final visibleBalance
        // value.
        findViewById<TickerView>(R.id.avt_cp_chbl_tv_header_balance).text = AppDataStore.Cash.balance.toLocale
        // The dot shows only when the balance is visible and the stored new-balance flag is true.
        findViewById<View>(R.id.avt_cp_chbl_vw_header_balance_dot).toVisible(visibleBalance && PrefRepository.IsNew.cashBalance)
    }

    /**
     * Replaces any earlier close listener; the action receives the clicked icon view.
     */
    fun actionClose(action: (View) -> Unit) {
        findViewById<ImageView>(R.id.avt_cp_chbl_iv_header_close).setOnClickListener {
            action(it)
        }
    }

    /**
     * Re-reads the stored balance and new-balance flag and applies the same dot rule as init; call
     * it after either value changes.
     */
    fun refreshBalance() {
        findViewById<TickerView>(R.id.avt_cp_chbl_tv_header_balance).text = AppDataStore.Cash.balance.toLocale
        findViewById<View>(R.id.avt_cp_chbl_vw_header_balance_dot).toVisible(visibleBalance && PrefRepository.IsNew.cashBalance)
    }

    fun updateTitleResource(resourceId: Int = 0) {
        // No string has id 0, so the default clears the title instead of looking one up.
        findViewById<TextView>(R.id.avt_cp_chbl_tv_header_title).apply { if (resourceId == 0) text = "" else setText(resourceId) }
    }

    fun updateTitleText(title: String) {
        findViewById<TextView>(R.id.avt_cp_chbl_tv_header_title).text = title
    }

}
