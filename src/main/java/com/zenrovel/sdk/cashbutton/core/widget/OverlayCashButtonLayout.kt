/*
 * Hosts a floating, draggable cash button with a drop zone for hiding it and a bubble tooltip, and
 * routes their events through CashButtonFloaterDragHelper. The constructor inflates the views and
 * passes drag, click and cancel callbacks to the helper. initialize() must run before the button
 * can be placed: it sets the button's first position from saved preferences or configured
 * defaults. show() runs only when the bottom sheet is hidden, the global status is on and the user
 * has not dropped the button into the drop zone; a one-second CountDownTimer retries show(false)
 * until the helper's show callback stops it. Tooltips are shown after show completes, and each one
 * clears its one-shot preference flag.
 */
package com.zenrovel.sdk.cashbutton.core.widget

import android.app.Activity
import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.isVisible
import com.zenrovel.sdk.cashbutton.CashButtonConfig
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.common.AttendanceMissionHelper
import com.zenrovel.sdk.cashbutton.core.common.CashButtonFloaterDragHelper
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository
import com.zenrovel.sdk.cashbutton.core.widget.tooltip.CashButtonOverlayBubbleTips
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.android.synthetic.main.avtcb_ly_component_overlay_cash_button.view.*
import org.joda.time.DateTime

class OverlayCashButtonLayout(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    private val buttonSize: Int =
        context.resources.getDimension(R.dimen.avt_cp_dimen_cash_button_size).toInt()

    /**
     * Fixed once at construction, and -1 means there is no local tooltip. For example, with
     * showCashButtonTips true the first-run balloon text is chosen whatever the overlay flags say.
     * With it false, the overlay tip is chosen only if both the overlay tip flag and
     * useOverlayButton are true.
     */
    private val overlayTooltipMessageResID: Int = if (PrefRepository.Tips.showCashButtonTips) {
        R.string.zenrovel_string_balloon_text
    } else {
        if (PrefRepository.Tips.showCashButtonOverlayTips && AppConstants.Setting.CashButton.useOverlayButton) {
            R.string.zenrovel_string_balloon_overlay_tips
        } else {
            -1
        }
    }

    private lateinit var activity: Activity
    private lateinit var overlayCashButtonDragHelper: CashButtonFloaterDragHelper

    init {
        LayoutInflater.from(context)
            .inflate(R.layout.avtcb_ly_component_overlay_cash_button, this)
        // The context has to be an Activity, because the drag helper built below reads the
        // lateinit activity.
        if (context is Activity) this.activity = context

        avt_cp_base_overlay_cashButtonView.visibility = View.GONE
        // These lambdas use overlayCashButtonDragHelper, which is assigned later in this block.
        // That works only because they run when the tooltip is dismissed or shown, after
        // construction. Dismissing restores the configured alpha, and showing makes the button
        // fully opaque.
        avt_cp_base_overlay_bubbletips.setOnDisimissCallback {
            overlayCashButtonDragHelper.setButtonAlpha(AppConstants.Setting.CashButton.alpha)
        }
        avt_cp_base_overlay_bubbletips.setOnShowCallback {
            overlayCashButtonDragHelper.setButtonAlpha(1.0f)
        }

        overlayCashButtonDragHelper = CashButtonFloaterDragHelper(
            activity = activity,
            button = avt_cp_base_overlay_cashButtonView,
            clickActionView = this,
            dropZoneView = avt_cp_base_drop_zone_view,
            buttonClickAction = {
                actionCashButton()
                avt_cp_base_wrap_drag_zone.animate().setDuration(400).alpha(0f).withEndAction {
                    // Hiding the drop zone once the 400 ms fade ends keeps its transparent layout
                    // from covering the screen.
                    avt_cp_base_wrap_drag_zone.visibility = View.GONE
                }.start()
            },
            buttonDragActionStart = {
                overlayCashButtonDragHelper.setButtonAlpha(1.0f)
                avt_cp_base_overlay_bubbletips.dismiss()
                if (isShow()) {
                    // The drop zone appears only when the button is showing. Setting VISIBLE
                    // together with alpha 0 makes the fade start from fully transparent.
                    avt_cp_base_wrap_drag_zone.run {
                        visibility = View.VISIBLE
                        alpha = 0f
                        animate()
                            .setDuration(400)
                            .alpha(1f)
                            .start()
                    }
                }
            },
            buttonDragActionUpdate = { isCriticalSection ->
                avt_cp_base_overlay_bubbletips.dismiss()
                setCloseCashButton(isCriticalSection)
                avt_cp_tv_drop_zone_info.text = context.getString(
                    if (isCriticalSection) R.string.zenrovel_string_title_hide_the_cash_button
                    else R.string.zenrovel_string_move_the_cash_button
                )
                avt_cp_tv_drop_zone_info_description.text =
                    if (isCriticalSection) context.getString(R.string.zenrovel_string_description_hide_the_cash_button) else ""
                avt_cp_iv_drop_zone_delete.visibility =
                    if (isCriticalSection) View.VISIBLE else View.GONE
            },
            buttonDragActionEnd = {
                avt_cp_base_wrap_drag_zone.animate().setDuration(400).alpha(0f)
                    .withEndAction {
                        avt_cp_base_wrap_drag_zone.visibility = View.GONE
                    }.start()
            },
            moveAnimationEndCallback = { x, y ->
                if (isInitialized) {
                    // The position is saved only after initialize's onReady has set isInitialized,
                    // so moves before then are not stored in preferences.
                    PrefRepository.CashButton.positionX = x
                    PrefRepository.CashButton.positionY = y
                    LogTracer.i { "OverlayCashButton#Layout -> moveAnimationEndCallback {${PrefRepository.CashButton.positionX}, ${PrefRepository.CashButton.positionY} }" }
                }
            },
            cancelAction = {
                overlayCashButtonDragHelper.setButtonAlpha(AppConstants.Setting.CashButton.alpha)
                avt_cp_base_wrap_drag_zone.animate().setDuration(400).alpha(0f)
                    .withEndAction {
                        avt_cp_base_wrap_drag_zone.visibility = View.GONE
                    }.start()
            }
        )

    }

    /**
     * These fields are declared after the init block, so their initializers run after it. The init
     * block must therefore not assign them, because those values would be overwritten.
     */
    private var countDownTimer: CountDownTimer? = null

    private var isOverlayBubbleTipsAutoClose: Boolean = false
    private var isInitialized: Boolean = false
    private var onButtonClickListener: OnClickListener? = null

    companion object {
        const val NAME = "OverlayCashButton#Layout"
        const val SHOW_LIMIT_COUNT = 1
    }

    /**
     * Starts as STATE_HIDDEN, so until onStateChanged is first called the sheet counts as hidden
     * and does not block show().
     */
    private var bottomBehaviorState: Int = BottomSheetBehavior.STATE_HIDDEN

    private var isCloseCashButton: Boolean = false

    /**
     * Does nothing while the button is hidden. The listener set through setOnClickListener is
     * called only after the helper finishes hiding, and it receives the button view, not this
     * layout.
     */
    private fun actionCashButton() {
        if (isShow()) {
            hide {
                avt_cp_base_overlay_bubbletips.dismiss()
                onButtonClickListener?.onClick(avt_cp_base_overlay_cashButtonView)
            }
        }
    }

    /**
     * Returns the saved X when a position has been stored, and the configured start X otherwise.
     * Either value can be -999f, which initialize treats as no position and replaces with a
     * default.
     */
    private fun getPositionX(): Float {
        return if (!PrefRepository.CashButton.hasPositionValue) {
            if (AppConstants.Setting.CashButton.startPositionX != -999f) AppConstants.Setting.CashButton.startPositionX else -999f
        } else {
            if (PrefRepository.CashButton.positionX != -999f) PrefRepository.CashButton.positionX else -999f
        }
    }

    private fun getPositionY(): Float {
        return if (!PrefRepository.CashButton.hasPositionValue) {
            if (AppConstants.Setting.CashButton.startPositionY != -999f) AppConstants.Setting.CashButton.startPositionY else -999f
        } else {
            if (PrefRepository.CashButton.positionY != -999f) PrefRepository.CashButton.positionY else -999f
        }
    }

    /**
     * All three conditions must hold. An expanded bottom sheet, a false cashButtonStatus, or a
     * drop into the hide zone (isCloseCashButton) each blocks show().
     */
    private fun isShowCondition(): Boolean {
        LogTracer.i {
            "$NAME -> isShowCondition -> ${bottomBehaviorState} status : ${CashButtonConfig.cashButtonStatus} isShow : ${isShow()} " +
                    "isCloseCashButton: ${isCloseCashButton()} avt_cp_base_overlay_cashButtonView.isVisible :${avt_cp_base_overlay_cashButtonView.isVisible}"
        }
        return bottomBehaviorState == BottomSheetBehavior.STATE_HIDDEN &&
                CashButtonConfig.cashButtonStatus &&
                !isCloseCashButton
    }

    /**
     * Does nothing while inspecting or while an attendance guide popup is present. The server
     * branch shows the stored notify message and then clears both the message and its flag, so
     * that message appears once.
     */
    private fun showBubbleTips(isServerMessage: Boolean = false) {
        if (CashButtonConfig.inspecting) return
        if (!AttendanceMissionHelper.hasGuidePopup) {
            if (isServerMessage) {
                if (PrefRepository.Tips.showNotifyTips && PrefRepository.Tips.messageNotifyTips.isNotEmpty()) {
                    avt_cp_base_overlay_bubbletips.post {
                        avt_cp_base_overlay_bubbletips.show(
                            targetView = avt_cp_base_overlay_cashButtonView,
                            message = PrefRepository.Tips.messageNotifyTips,
                            position = CashButtonOverlayBubbleTips.BubbleTipPosition.AUTO,
                            delay = 1000
                        )
                        // These are cleared inside the posted block, after show is called, so the
                        // message is read before it is blanked.
                        PrefRepository.Tips.messageNotifyTips = ""
                        PrefRepository.Tips.showNotifyTips = false
                    }
                }
            } else {
                // The tooltip needs both a resource and a button that is currently showing.
                if (overlayTooltipMessageResID != -1 && isShow()) {
                    avt_cp_base_overlay_cashButtonView.post {
                        if (PrefRepository.Tips.showCashButtonTips) {
                            PrefRepository.Tips.showCashButtonTips = false
                            // The flag is read before the new expiry is written below, so it
                            // reflects whether an expiry was already stored. Only in that case is
                            // the tooltip dismissed automatically after closeInterval.
                            isOverlayBubbleTipsAutoClose =
                                PrefRepository.Tips.hasShowCashButtonTipsRetryExpireDateTime
                            // The new expiry is now plus dayInterval days, in epoch milliseconds.
                            PrefRepository.Tips.showCashButtonTipsRetryExpireDateTime =
                                DateTime().plusDays(AppConstants.Setting.BubbleTip.dayInterval).millis
                            if (isOverlayBubbleTipsAutoClose) {
                                avt_cp_base_overlay_bubbletips.postDelayed(
                                    { avt_cp_base_overlay_bubbletips.dismiss() },
                                    AppConstants.Setting.BubbleTip.closeInterval
                                )
                            }
                        } else if (PrefRepository.Tips.showCashButtonOverlayTips) {
                            PrefRepository.Tips.showCashButtonOverlayTips = false
                        }
                        // Makes the button fully opaque before the tooltip points at it. The
                        // dismiss callback restores the configured alpha.
                        overlayCashButtonDragHelper.setButtonAlpha(1f)
                        avt_cp_base_overlay_bubbletips.show(
                            targetView = avt_cp_base_overlay_cashButtonView,
                            messageResID = overlayTooltipMessageResID,
                            position = CashButtonOverlayBubbleTips.BubbleTipPosition.AUTO,
                            delay = 1000
                        )
                    }
                }
            }
        }
    }

    /**
     * Cancelling first makes a running countdown start again from its full one second. Before
     * initialize creates the timer, both calls do nothing.
     */
    private fun startTimer() {
        countDownTimer?.cancel()
        countDownTimer?.start()
    }

    private fun stopTimer() {
        countDownTimer?.cancel()
    }

    fun hide(hideCallback: () -> Unit = {}) {
        // The caller's callback runs after the helper finishes hiding, and the tooltip is
        // dismissed after that.
        overlayCashButtonDragHelper.hide {
            hideCallback.invoke()
            avt_cp_base_overlay_bubbletips.dismiss()
        }
    }

    fun initialize(needButtonAction: Boolean, callback: () -> Unit = {}) {
        // Repeat calls after setup only run the callback. isInitialized becomes true only inside
        // onReady, so a call made before onReady fires queues the setup again.
        if (isInitialized) {
            LogTracer.i { "$NAME -> isInitialized $needButtonAction" }
            callback.invoke()
            return
        }
        avt_cp_base_overlay_cashButtonView.post {
            // The button stays INVISIBLE while the helper measures the space and sets the
            // position.
            avt_cp_base_overlay_cashButtonView.visibility = View.INVISIBLE
            countDownTimer = object : CountDownTimer(1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    LogTracer.i { "$NAME -> onTick! ${millisUntilFinished / 1000}" }
                }

                // When the one-second timer ends it calls show(false), which retries showing. The
                // retries stop once the helper's show callback calls stopTimer.
                override fun onFinish() {
                    LogTracer.i { "$NAME -> onFinish!" }
                    show(false)
                }
            }
            overlayCashButtonDragHelper.initialize(
                buttonWidth = buttonSize,
                buttonHeight = buttonSize,
                useOverlaySystem = AppConstants.Setting.CashButton.useOverlayButton,
                onReady = { floatWidth, floatHeight ->
                    LogTracer.i {
                        "$NAME ->  initialize hasPositionValue : ${PrefRepository.CashButton.hasPositionValue}\n " +
                                "StartPosition : {${AppConstants.Setting.CashButton.startPositionX}, ${AppConstants.Setting.CashButton.startPositionY}} \n " +
                                "CurrentPosition : {${avt_cp_base_overlay_cashButtonView.x} ${avt_cp_base_overlay_cashButtonView.y}}\n " +
                                "PrefPosition : {${PrefRepository.CashButton.positionX}, ${PrefRepository.CashButton.positionY}}"
                    }

                    avt_cp_base_overlay_cashButtonView.x =
                        if (getPositionX() == -999f) (floatWidth * 0.8).toFloat() else getPositionX()
                    avt_cp_base_overlay_cashButtonView.y = if (getPositionY() == -999f)
                        floatHeight.toFloat() - avt_cp_base_overlay_cashButtonView.resources.getDimensionPixelSize(
                            R.dimen.avt_cp_base_Button_margin_bottom
                        ) else getPositionY()
                    overlayCashButtonDragHelper.setStartPosition(
                        avt_cp_base_overlay_cashButtonView.x,
                        avt_cp_base_overlay_cashButtonView.y
                    )
                    isInitialized = true
                    LogTracer.i {
                        "$NAME -> isInitialized $floatWidth $floatHeight ${avt_cp_base_overlay_cashButtonView.x}, " +
                                "${avt_cp_base_overlay_cashButtonView.y}, " +
                                "${
                                    avt_cp_base_overlay_cashButtonView.resources.getDimensionPixelSize(
                                        R.dimen.avt_cp_base_Button_margin_bottom
                                    )
                                }"
                    }
                    callback.invoke()
                })
        }
    }

    fun isCloseCashButton(): Boolean {
        return isCloseCashButton
    }

    fun isShow(): Boolean {
        return overlayCashButtonDragHelper.isShow()
    }

    fun onPause() {
        stopTimer()
    }

    fun onResume() {
        startTimer()
    }

    /**
     * Stores the bottom-sheet state first so that show(true) checks the new state. Moving to
     * STATE_HIDDEN can therefore bring the button back, and any other state keeps it off.
     */
    fun onStateChanged(newState: Int) {
        bottomBehaviorState = newState
        show(true)
    }

    fun refresh() {
        avt_cp_base_overlay_cashButtonView.requestRefresh()
        avt_cp_base_overlay_cashButtonView.updateButtonState()
        // Any open tooltip is dismissed while inspecting, which matches showBubbleTips refusing to
        // open one in that mode.
        if (CashButtonConfig.inspecting) avt_cp_base_overlay_bubbletips.dismiss()
    }

    fun setButtonAlpha(alpha: Float) {
        // Passes the alpha to the helper and also calls setUseCustomAlpha(true) on the button
        // view.
        overlayCashButtonDragHelper.setButtonAlpha(alpha)
        avt_cp_base_overlay_cashButtonView.setUseCustomAlpha(true)
    }

    fun setCloseCashButton(isCloseCashButton: Boolean) {
        this.isCloseCashButton = isCloseCashButton
    }

    /**
     * Overridden so that the listener is stored rather than attached to the layout. Only
     * actionCashButton calls it, after the button has hidden.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        onButtonClickListener = listener
    }

    fun show(
        animated: Boolean = true,
        resetCloseState: Boolean = false,
        callback: () -> Unit = {}
    ) {
        // Clearing the close flag before the condition check lets a button hidden by a drop into
        // the drop zone appear again.
        if (resetCloseState) {
            setCloseCashButton(false)
        }
        if (!isShowCondition()) {
            return
        }
        LogTracer.i { "$NAME -> show  try -> ${avt_cp_base_overlay_cashButtonView.x}, ${avt_cp_base_overlay_cashButtonView.y}, ${avt_cp_base_overlay_cashButtonView.isVisible}" }
        // The retry timer starts only when the button is not already showing. The helper's show
        // callback stops it after the caller's callback has run.
        if (!isShow()) {
            startTimer()
        }

        overlayCashButtonDragHelper.show(
            alpha = AppConstants.Setting.CashButton.alpha,
            callback = {
                LogTracer.i {
                    "$NAME -> show callback -> ${avt_cp_base_overlay_cashButtonView.x}, ${avt_cp_base_overlay_cashButtonView.y}" }
                callback.invoke()
                stopTimer()
            })
    }

    /**
     * Shows the server's notify message, which then clears its stored text and flag.
     */
    fun showServerBubbleTips() {
        showBubbleTips(isServerMessage = true)
    }

    /**
     * The local tooltip is shown from the show callback, so it appears only after the helper has
     * shown the button, and not at all if isShowCondition fails.
     */
    fun showWithBubbleTips() {
        show(animated = true,
            resetCloseState = false,
            callback = {
                showBubbleTips()
            }
        )
    }
}
