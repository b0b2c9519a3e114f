/*
 * Attaches a full-screen overlay to a host Activity. The overlay holds a bottom-sheet dock
 * (dashboard, balance, nickname, reward box buttons, banners) and a floating overlay cash button.
 * Construction does all the wiring: it installs the view into a shared container over the activity
 * content, registers a broadcast receiver and the sheet callback, binds the click handlers and
 * starts data synchronization. The receiver turns each SDK broadcast into a task posted to the
 * main looper. The sheet's BottomSheetBehavior state is the single source of open/closed.
 * `clickState` makes one cash-acquire run per tap-driven opening. The companion `init` checks
 * configuration and Play Services before starting app synchronization.
 */
package com.zenrovel.sdk.cashbutton.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.zenrovel.sdk.cashbutton.CashButtonConfig
import com.zenrovel.sdk.cashbutton.ICashButtonBackPressedListener
import com.zenrovel.sdk.cashbutton.ICashButtonCallback
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.AppDataStore
import com.zenrovel.sdk.cashbutton.core.advertise.ADNetworkInitializer
import com.zenrovel.sdk.cashbutton.core.common.AttendanceMissionHelper
import com.zenrovel.sdk.cashbutton.core.common.ZenviTecBenefitHelper
import com.zenrovel.sdk.cashbutton.core.common.NotifyHelper
import com.zenrovel.sdk.cashbutton.core.entity.base.BottomTabMenuType
import com.zenrovel.sdk.cashbutton.core.entity.base.CashUpBoxType
import com.zenrovel.sdk.cashbutton.core.entity.base.DashboardItemType
import com.zenrovel.sdk.cashbutton.core.entity.base.UserProviderType
import com.zenrovel.sdk.cashbutton.core.entity.base.WindowStyleType
import com.zenrovel.sdk.cashbutton.core.entity.parcel.MainParcel
import com.zenrovel.sdk.cashbutton.core.entity.parcel.WindowStyleParcel
import com.zenrovel.sdk.cashbutton.core.extension.compoundDrawablesWithIntrinsicBounds
import com.zenrovel.sdk.cashbutton.core.extension.setOnClickWithDebounce
import com.zenrovel.sdk.cashbutton.core.extension.showToast
import com.zenrovel.sdk.cashbutton.core.extension.toLocale
import com.zenrovel.sdk.cashbutton.core.flow.FlowEventDispatcher
import com.zenrovel.sdk.cashbutton.core.flow.FlowLogin
import com.zenrovel.sdk.cashbutton.core.flow.Flower
import com.zenrovel.sdk.cashbutton.core.platform.ExceptionTraceHandler
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository
import com.zenrovel.sdk.cashbutton.core.service.CashNotifyService
import com.zenrovel.sdk.cashbutton.core.widget.AttendanceBoxButtonView
import com.zenrovel.sdk.cashbutton.core.widget.CashBoxButtonView
import com.zenrovel.sdk.cashbutton.core.widget.CashButtonInspectionView
import com.zenrovel.sdk.cashbutton.core.widget.CashButtonView
import com.zenrovel.sdk.cashbutton.core.widget.OverlayCashButtonLayout
import com.zenrovel.sdk.cashbutton.core.widget.PopPopBoxButtonView
import com.zenrovel.sdk.cashbutton.core.widget.TicketButtonView
import com.zenrovel.sdk.cashbutton.core.widget.adboard.LinearBannerView
import com.zenrovel.sdk.cashbutton.core.widget.adboard.MediationBannerView
import com.zenrovel.sdk.cashbutton.core.widget.bottomtab.BottomTabMenuView
import com.zenrovel.sdk.cashbutton.core.widget.bottomtab.IBottomTabCallback
import com.zenrovel.sdk.cashbutton.core.widget.dashboard.DashboardView
import com.zenrovel.sdk.cashbutton.core.widget.dashboard.IDashboardCallback
import com.zenrovel.sdk.cashbutton.core.widget.dialog.CashBoxGuidePopupDialog
import com.zenrovel.sdk.cashbutton.core.widget.dialog.CashPopPermissionDialog
import com.zenrovel.sdk.cashbutton.core.widget.dialog.LoadingDialog
import com.zenrovel.sdk.cashbutton.core.widget.dialog.NotificationSettingPopupDialog
import com.zenrovel.sdk.cashbutton.core.widget.dialog.PopPopBoxGuidePopupDialog
import com.zenrovel.sdk.cashbutton.core.widget.popup.BottomSheetPopupView
import com.zenrovel.sdk.cashbutton.core.widget.popup.PopupADView
import com.zenrovel.sdk.cashbutton.core.widget.ticker.TickerView
import com.zenrovel.sdk.cashbutton.core.widget.tooltip.DashBoardBottomBubbleTips
import com.zenrovel.sdk.cashbutton.core.widget.tooltip.DashBoardBubbleTips
import com.zenrovel.sdk.cashbutton.ui.account.register.AccountRegisterActivity
import com.zenrovel.sdk.cashbutton.ui.account.verify.VerifyPhoneNumberActivity
import com.zenrovel.sdk.cashbutton.ui.banking.BankingMainActivity
import com.zenrovel.sdk.cashbutton.ui.history.CashHistoryListActivity
import com.zenrovel.sdk.cashbutton.ui.invite.InviteFriendMainActivity
import com.zenrovel.sdk.cashbutton.ui.main.MainActivity
import com.zenrovel.sdk.cashbutton.ui.profile.ProfileActivity
import com.zenrovel.sdk.cashbutton.ui.roulette.RouletteListActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.bottomsheet.BottomSheetBehavior

import org.joda.time.DateTime

/**
 * The only constructor is private and takes an Activity, not the standard View constructors, so
 * this view cannot be inflated from XML and the lint check for that is suppressed.
 */
@SuppressLint("ViewConstructor")
class CashButtonLayout private constructor(
    internal val activity: Activity,
    private val isLoginVerify: Boolean = true
) : FrameLayout(activity) {

    /**
     * The dialogs are kept so onDestroyCallback can dismiss them. Each stays null until its
     * feature first shows it.
     */
    internal var cashBoxGuidePopupDialog: CashBoxGuidePopupDialog? = null
    internal var cashPopPermissionDialog: CashPopPermissionDialog? = null
    /**
     * Created eagerly with the activity; actionCashButton shows it before starting the login flow
     * when login verification is off.
     */
    internal val loadingDialog: LoadingDialog = LoadingDialog(activity)
    internal var popPopBoxGuidePopupDialog: PopPopBoxGuidePopupDialog? = null
    internal var notificationSettingPopupDialog: NotificationSettingPopupDialog? = null
    /**
     * Assigned in init only after the layout is inflated and attached. The `state` property,
     * dismissed, dockState and every sheet-touching method throw
     * UninitializedPropertyAccessException if reached before that assignment.
     */
    internal lateinit var bottomSheetBehavior: BottomSheetBehavior<RelativeLayout>
    internal lateinit var coinFlyAnimator: CoinFlyAnimator

    /**
     * Assigned in init before registerActivityEventCallbacks runs, because that method passes this
     * same receiver object into ActivityEventCallbacks.
     */
    private lateinit var flower: BroadcastReceiver
    /**
     * Records whether cash acquisition already ran for the current opening. A tap on a hidden
     * sheet sets HIDDEN, and onStateChanged turns it into EXPANDED and calls actionCashAcquire
     * once the sheet reaches STATE_EXPANDED. A tap on an already expanded sheet sets EXPANDED and
     * acquires directly. Because it starts as HIDDEN, the first expansion by any route (drag,
     * dockState) also acquires.
     */
    private var clickState: State = State.HIDDEN
    /**
     * The dashboard's callback, kept so the attendance box can open the offerwall on the last
     * selected item.
     */
    private val callbackDashboard = CallbackDashboard()
    /**
     * Collapses the behavior's many states into two: collapsed, dragging, settling and hidden all
     * read as HIDDEN. The setter only ever requests STATE_HIDDEN or STATE_EXPANDED.
     */
    private var state: State
        get() {
            return if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                State.EXPANDED
            } else {
                State.HIDDEN
            }
        }
        set(value) {
            when (value) {
                State.HIDDEN -> bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                State.EXPANDED -> bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

    init {
        // Writes process-wide state: the login-verify flag, and a default uncaught exception
        // handler for every thread in the app, not just this view.
        CashButtonConfig.isLoginVerify = isLoginVerify
        Thread.setDefaultUncaughtExceptionHandler(ExceptionTraceHandler())
        ExceptionTraceHandler.requestExceptionTrace()
        FlowEventDispatcher.allowDispatcher()
        // Inflates the root layout into this FrameLayout. Every findViewById below depends on it,
        // so it must come first.
        LayoutInflater
            .from(context)
            .inflate(R.layout.avtcb_ly_cashbutton_root, this)

        // Hosts without a standard content view cannot show the SDK, and construction fails with
        // an exception.
        val androidRootView = activity.findViewById<ViewGroup>(android.R.id.content)
            ?: throw Exception("not support ui")
        // The container id is shared across instances. If a container already exists, its children
        // (an earlier layout) are removed first, so at most one CashButtonLayout sits in it.
        // Otherwise a new match-parent container is appended as the last child of the content
        // view, which draws it above the activity's own views.
        val existingContainer: FrameLayout? = androidRootView.findViewById(R.id.zenrovel_cashbutton_sdk_container)
        if (existingContainer != null) {
            existingContainer.apply {
                removeAllViews()
                addView(this@CashButtonLayout)
            }
        } else {
            val containerView = FrameLayout(activity)
            containerView.id = R.id.zenrovel_cashbutton_sdk_container
            containerView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            containerView.addView(this)
            androidRootView.addView(containerView)
        }

        // The animator needs the coin image that sits inside the dock's CashButtonView, so it
        // looks it up through that view rather than from this layout's root.
        coinFlyAnimator = CoinFlyAnimator(
            activity = activity,
            textView = findViewById(R.id.avt_cp_base_tv_fly_coin),
            imageView = findViewById(R.id.avt_cp_base_iv_fly_coin),
            cashButtonImageView = findViewById<CashButtonView>(R.id.avt_cp_base_cashButtonView).findViewById(R.id.avt_cp_cwl_cashbutton_coin)
        )

        ADNetworkInitializer.initialize(context)
        flower = MainFlower()
        // On API 33 (TIRAMISU) and later, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from
        // within the app. Older versions have no such flag and use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(flower, Flower.makeFlowerFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(flower, Flower.makeFlowerFilter())
        }
        // The sheet is hidden before the callback is added, so BehaviorBottomSheet does not react
        // to this initial state.
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<RelativeLayout>(R.id.avt_cp_base_ly_base_container))
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.addBottomSheetCallback(BehaviorBottomSheet())
        findViewById<BottomTabMenuView>(R.id.avt_cp_base_bottomTabMenuView).setCallback(CallbackBottomTab())
        findViewById<DashboardView>(R.id.avt_cp_base_ly_dashboard_container).setCallbackDashboard(callbackDashboard)
        findViewById<LinearLayout>(R.id.avt_cp_base_ly_balance).setOnClickListener {
            CashHistoryListActivity.start(activity)
        }
        findViewById<ImageView>(R.id.avt_cp_base_acs_iv_dock_down_arrow).setOnClickListener {
            state = State.HIDDEN
        }
        // The dock's cash button and the floating overlay button both route to actionCashButton,
        // so they follow the same login, inspection and verification checks.
        findViewById<CashButtonView>(R.id.avt_cp_base_cashButtonView).setOnClickListener {
            actionCashButton()
        }
        findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).setOnClickListener {
            actionCashButton()
        }

        // These run after the sheet and the receiver exist. synchronization's callbacks may call
        // initializeOverlayButton, which reads `state`, and registerActivityEventCallbacks needs
        // `flower`.
        synchronization()
        bindViewClickEvent()
        registerCashNotifyService()
        initializeNotificationBar()
        registerActivityEventCallbacks()

        ZenviTecBenefitHelper.init(activity = context, callback = {
            // CashPop 오버레이 권한이 없고 CashPop 페이지 코드로 진입한 경우 권한 팝업 노출
            if (ZenviTecBenefitHelper.hasOverlayPermissionForCashPop(activity).not()) {
                // A missing extra becomes "", which never matches. So the permission dialog only
                // appears when the activity was launched with that exact page code and the overlay
                // permission is absent.
                val pageCode = activity.intent.extras?.get("PAGE_CODE") ?: ""
                if (pageCode == "ZenviTecBenefitHelper#CashPop") {
                    cashPopPermissionDialog = CashPopPermissionDialog(activity).apply { show() }
                }
            }
        })

        // Only developer builds of the configuration get this toast.
        if (CashButtonConfig.appDeveloper) {
            activity.showToast("이거슨~ 테스트 디바이스 SDK !!!", 1)
        }
    }


    companion object {
        /**
         * Public constant exposed as the name of this layout.
         */
        const val NAME: String = "CashButtonLayout"

        /**
         * JvmOverloads generates Java overloads for the trailing defaulted parameters. If the host
         * app never configured the SDK, the configuration is initialized here from the activity's
         * Application and an error banner is logged. Position and overlay settings are stored in
         * AppConstants before any synchronization can read them.
         */
        @JvmStatic
        @JvmOverloads
        fun init(activity: Activity, callback: ICashButtonCallback, useOverlayButton: Boolean = true, startPositionX: Float = -999f, startPositionY: Float = -999f) {
            LogTracer.i {
                logInitStart()
            }
            if (CashButtonConfig.isInitialized().not()) {
                val application = activity.application
                CashButtonConfig.initializer(application)
                LogTracer.i {
                    logInitNotConfigured()
                }
                Log.e("CashButton", "****************************CashButton*************************************")
                Log.e("CashButton", "* CashButtonConfig is not initialized in your Application!!!!!!!!!!!!!!!!!!!")
                Log.e("CashButton", "* Please reference to https://docs.example/sdk/android/")
                Log.e("CashButton", "****************************CashButton*************************************")
            }
            AppConstants.Setting.CashButton.startPositionX = startPositionX
            AppConstants.Setting.CashButton.startPositionY = startPositionY
            AppConstants.Setting.CashButton.useOverlayButton = useOverlayButton
            // When the button is enabled, synchronization starts only if Play Services reports
            // SUCCESS, and the caller's callback is reached only through appStartCallback. When
            // the button is disabled, the callback succeeds at once with null.
            if (CashButtonConfig.cashButtonStatus) {
                val playServiceCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity)
                if (playServiceCode == ConnectionResult.SUCCESS) {
                    AppDataStore.appStartSynchronization(appStartCallback(activity, callback))
                }
                LogTracer.i {
                    logInitResult(playServiceCode)
                }
            } else {
                callback.onSuccess(null)
                LogTracer.i {
                    logInitSkipped()
                }
            }
        }

        /**
         * Wraps the host callback with flowCallback and starts a FlowLogin.
         */
        internal fun requestLoginFlow(activity: Activity, cashButtonCallback: ICashButtonCallback) {
            FlowLogin(flowCallback(cashButtonCallback, activity)).requestFlow()
        }
    }

    /**
     * onReceive runs on the main thread because the receiver is registered without a Handler. A
     * null intent or an unknown action matches no branch and is ignored.
     */
    private inner class MainFlower : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                // A configuration update is handled inline. It tears the UI down (popup ad and
                // overlay hidden, sheet hidden), stops the event dispatcher and stops
                // CashNotifyService.
                Flower.ACTION_NAME_CONFIG_UPDATE -> {
                    findViewById<PopupADView>(R.id.avt_cp_base_popupAdsView).hide()
                    findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).hide()
                    bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                    FlowEventDispatcher.stop()
                    activity.stopService(Intent(activity, CashNotifyService::class.java))
                }

                Flower.ACTION_NAME_CASH_UPDATE -> {
                    // Every other action posts a task through a fresh main-looper Handler, so the
                    // work runs after onReceive returns.
                    Handler(Looper.getMainLooper()).post(cashUpdateTask(this))
                }

                // Both ticket-condition actions share one task.
                Flower.ACTION_NAME_TICKET_CONDITION, Flower.ACTION_NAME_RV_TICKET_CONDITION -> {
                    Handler(Looper.getMainLooper()).post(ticketConditionTask(this))
                }

                Flower.ACTION_NAME_PROFILE_UPDATE -> {
                    Handler(Looper.getMainLooper()).post(profileUpdateTask(this))
                }

                Flower.ACTION_NAME_MENU_ON_MARK -> {
                    Handler(Looper.getMainLooper()).post(menuOnMarkTask(this))
                }

                Flower.ACTION_NAME_COIN_UPDATE -> {
                    Handler(Looper.getMainLooper()).post(coinUpdateTask(this))
                }

                Flower.ACTION_NAME_CASH_BUTTON_DISMISS -> {
                    Handler(Looper.getMainLooper()).post(cashButtonDismissTask(this))
                }

                Flower.ACTION_NAME_WITHDRAW -> {
                    Handler(Looper.getMainLooper()).post(withdrawTask(this))
                }

                Flower.ACTION_NAME_SIGN_UP -> {
                    Handler(Looper.getMainLooper()).post(signUpTask(this))
                }

                Flower.ACTION_NAME_UNAUTHORIZED -> {
                    Handler(Looper.getMainLooper()).post(unauthorizedTask(this))
                }

                Flower.ACTION_NAME_LANDING -> {
                    // Only the landing task also receives the intent, so it can read its extras.
                    Handler(Looper.getMainLooper()).post(landingTask(this, intent))
                }

                Flower.ACTION_NAME_INSPECTION -> {
                    Handler(Looper.getMainLooper()).post(inspectionTask(this))
                }

                Flower.ACTION_NAME_NOTIFY_TIPS -> {
                    Handler(Looper.getMainLooper()).post(notifyTipsTask(this))
                }

                Flower.ACTION_NAME_NEED_PHONE_VERIFICATION -> {
                    Handler(Looper.getMainLooper()).post(needPhoneVerificationTask(this))
                }

                Flower.ACTION_NAME_FORBIDDEN -> {
                    Handler(Looper.getMainLooper()).post(forbiddenTask(this))
                }

                Flower.ACTION_NAME_CASH_BOX_AVAILABLE -> {
                    Handler(Looper.getMainLooper()).post(cashBoxAvailableTask(this))
                }

                Flower.ACTION_NAME_CASH_BOX_SHOW_TIPS -> {
                    Handler(Looper.getMainLooper()).post(cashBoxShowTipsTask(this))
                }

                Flower.ACTION_NAME_POP_POP_BOX_AVAILABLE -> {
                    Handler(Looper.getMainLooper()).post(popPopBoxAvailableTask(this))
                }

                Flower.ACTION_NAME_POP_POP_BOX_SHOW_TIPS -> {
                    Handler(Looper.getMainLooper()).post(popPopBoxShowTipsTask(this))
                }

                Flower.ACTION_NAME_ATTENDANCE_BOX_AVAILABLE -> {
                    Handler(Looper.getMainLooper()).post(attendanceBoxAvailableTask(this))
                }

                Flower.ACTION_NAME_ATTENDANCE_BOX_SHOW_TIPS -> {
                    Handler(Looper.getMainLooper()).post(attendanceBoxShowTipsTask(this))
                }
            }
        }
    }

    /**
     * With usePrivateDns set, this shows the popup ad, loads the linear banner and returns without
     * passing the callback on. Otherwise the cash action runs only when the button allows it and
     * the coin animator's interval has elapsed. Either check failing is a silent no-op.
     */
    private fun actionCashAcquire(callback: ((Int) -> Unit)) {
        if (AppConstants.Setting.Advertise.usePrivateDns) {
            LogTracer.i { logActionCashAcquire() }
            findViewById<PopupADView>(R.id.avt_cp_base_popupAdsView).show()
            findViewById<LinearBannerView>(R.id.avt_cp_base_linear_banner).load()
            return
        }
        if (findViewById<CashButtonView>(R.id.avt_cp_base_cashButtonView).allowAction && coinFlyAnimator.getIntervalIsOver()) {
            findViewById<CashButtonView>(R.id.avt_cp_base_cashButtonView).cashAction(cashAcquireCallback(this, callback))
        }
    }

    /**
     * Checks run in a fixed order, and the first match wins: login verification off (login flow,
     * only when the button allows action), inspection mode, non-guest without a verified phone,
     * then normal sheet handling. For example, a RECOVERY user with an unverified phone gets the
     * verification screen and the overlay button, and the sheet never opens.
     */
    internal fun actionCashButton() {
        // 세팅값이 가입/로그인 안받는 경우
        if (CashButtonConfig.isLoginVerify.not()) {
            if (findViewById<CashButtonView>(R.id.avt_cp_base_cashButtonView).allowAction) {
                loadingDialog.show()
                FlowLogin(actionCashButtonCallback(this)).requestFlow()
            }
            return
        }

        // 검수가 필요한 경우
        if (CashButtonConfig.inspecting) {
            setInspectView()
            return
        }
        // 회원가입/로그인은 했지만 본인인증이 안된 경우
        if (PrefRepository.Account.providerType != UserProviderType.GUEST && PrefRepository.Account.phoneNumberVerified.not()) {
            VerifyPhoneNumberActivity.start(activity)
            findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).show()
            return
        }

        // 출석 미션 안내 팝업 종료
        AttendanceMissionHelper.dismissGuidePopup(this)
        // 캐시 버튼 버블 팁 종료
        findViewById<DashBoardBubbleTips>(R.id.avt_cp_base_dashboard_bubbletips).dismiss(DashBoardBubbleTips.TipStatus.CASH)
        // Bottom Sheet 처리
        when (bottomSheetBehavior.state) {
            // Taps while the sheet is collapsed, dragging or settling do nothing, so a tap during
            // an animation cannot start a second transition.
            BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_DRAGGING -> {
            }

            BottomSheetBehavior.STATE_EXPANDED -> {
                clickState = State.EXPANDED
                // An expanded sheet acquires immediately. The returned price drives a popup-ad
                // request.
                actionCashAcquire(callback = { price -> findViewById<PopupADView>(R.id.avt_cp_base_popupAdsView).requestPopupAds(price) })
            }

            BottomSheetBehavior.STATE_SETTLING -> {
            }

            BottomSheetBehavior.STATE_HIDDEN -> {
                // Box buttons are chosen before expanding so the correct one is visible as the
                // sheet opens. clickState is set to HIDDEN so onStateChanged acquires cash once
                // STATE_EXPANDED is reached.
                setCashUpButton()
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                // The first-show day is written only while it is empty, so it keeps the date of
                // the first opening, stored as DateTime's ISO string.
                if (PrefRepository.DashBoard.firstShowDay.isEmpty()) PrefRepository.DashBoard.firstShowDay =
                    DateTime.now().toString()
                clickState = State.HIDDEN
            }
        }
    }

    /**
     * Guests go to account registration and RECOVERY users to the profile popup. Any other
     * provider type ignores the tap.
     */
    private fun actionNickname() {
        when (PrefRepository.Account.providerType) {
            UserProviderType.GUEST -> {
                AccountRegisterActivity.start(activity, false)
            }

            UserProviderType.RECOVERY -> {
                ProfileActivity.start(activity, WindowStyleParcel(WindowStyleType.POPUP))
            }

            else -> {}
        }
    }

    /**
     * Skipped once the activity is finishing. GUEST shows the start string and RECOVERY shows the
     * stored nickname, both with a right arrow. Other provider types keep the current text. Any
     * exception is logged and swallowed.
     */
    internal fun bindNickname() {
        if (activity.isFinishing.not()) {
            try {
                when (PrefRepository.Account.providerType) {
                    UserProviderType.GUEST -> {
                        findViewById<TextView>(R.id.avt_cp_base_tv_nickname).apply {
                            text = context.getString(R.string.zenrovel_string_account_start)
                        }
                        findViewById<TextView>(R.id.avt_cp_base_tv_nickname).apply {
                            compoundDrawablesWithIntrinsicBounds(right = R.drawable.avtcb_vd_arrow_right_empress_3x6)
                        }
                    }

                    UserProviderType.RECOVERY -> {
                        findViewById<TextView>(R.id.avt_cp_base_tv_nickname).apply {
                            text = PrefRepository.Account.nickname
                        }
                        findViewById<TextView>(R.id.avt_cp_base_tv_nickname).apply {
                            compoundDrawablesWithIntrinsicBounds(right = R.drawable.avtcb_vd_arrow_right_empress_3x6)
                        }
                    }

                    else -> {}
                }
                // The group-name suffix is appended only in developer mode. Otherwise an empty
                // string is appended and the text is unchanged.
                findViewById<TextView>(R.id.avt_cp_base_tv_nickname).append(
                    if (CashButtonConfig.appDeveloper) {
                        ":${PrefRepository.Account.userGroupName}"
                    } else {
                        ""
                    }
                )
            } catch (e: Exception) {
                LogTracer.e { logBindNicknameError(e) }
            }
        }
    }

    private fun bindViewClickEvent() {
        // The nickname and the dimmed background layer use a debounced click. Tapping the
        // background hides the sheet.
        findViewById<TextView>(R.id.avt_cp_base_tv_nickname).setOnClickWithDebounce(runner = {
            actionNickname()
        })
        findViewById<View>(R.id.avt_cp_base_view_background_action_layer).setOnClickWithDebounce(runner = {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        })

        // Each box button first dismisses its own bubble tip (TICKET, POP_BOX, ATTENDANCE) and
        // then opens its screen or dialog.
        findViewById<TicketButtonView>(R.id.avt_cp_base_ticketButton).action(action = {
            findViewById<DashBoardBubbleTips>(R.id.avt_cp_base_dashboard_bubbletips).dismiss(DashBoardBubbleTips.TipStatus.TICKET)
            RouletteListActivity.start(activity)
        })
        findViewById<CashBoxButtonView>(R.id.avt_cp_base_cashBoxButton).action(cashBoxAction(this))
        findViewById<PopPopBoxButtonView>(R.id.avt_cp_base_poppopBoxButton).action(action = {
            findViewById<DashBoardBubbleTips>(R.id.avt_cp_base_dashboard_bubbletips).dismiss(DashBoardBubbleTips.TipStatus.POP_BOX)
            popPopBoxGuidePopupDialog = PopPopBoxGuidePopupDialog(activity).apply { show() }
        })

        // Opens the offerwall on the last item code the dashboard reported. Before any dashboard
        // selection that code is "".
        findViewById<AttendanceBoxButtonView>(R.id.avt_cp_base_attendanceBoxButton).action(callback = {
            findViewById<DashBoardBubbleTips>(R.id.avt_cp_base_dashboard_bubbletips).dismiss(DashBoardBubbleTips.TipStatus.ATTENDANCE)
            MainActivity.start(activity = activity, MainParcel.createWithOfferwall(callbackDashboard.itemCode, true))
        })
    }

    /**
     * Dismisses both tooltips. The sheet callback calls this on every slide and every state
     * change.
     */
    internal fun closeBubbleTips() {
        findViewById<DashBoardBubbleTips>(R.id.avt_cp_base_dashboard_bubbletips).dismiss()
        findViewById<DashBoardBottomBubbleTips>(R.id.avt_cp_base_dashboard_bottom_bubbletips).dismiss()
    }

    /**
     * If the host explicitly allowed the notification bar, it is only marked initialized.
     * Otherwise CashNotifyService is requested once with the configured default, and the
     * initialize flag in PrefRepository stops later constructions from requesting it again.
     */
    private fun initializeNotificationBar() {
        LogTracer.i {
            logNotificationBarInit()
        }
        if (PrefRepository.Account.hasAllowNotificationBar) {
            // SDK 연동측에서 명시적으로 푸시바 권한을 설정한 경우 초기화 완료 처리
            PrefRepository.NotificationBar.initialize = true
        } else {
            LogTracer.i {
                logNotificationBarSkip()
            }
            if (PrefRepository.NotificationBar.initialize.not()) {
                // 초기 푸시 권한 요청이 가지 않았다면 CashNotifyService 요청 후 초기화 완료 처리
                CashNotifyService.requestNotifyService(activity = activity, allow = AppConstants.Setting.NotificationBar.use)
                PrefRepository.NotificationBar.initialize = true
            }
        }
    }

    private fun initializeOverlayButton(needButtonAction: Boolean = false) {
        // A pending attendance guide popup takes priority. Its result is fed back in as
        // needButtonAction, so the method re-enters until hasGuidePopup is false.
        if (AttendanceMissionHelper.hasGuidePopup) {
            AttendanceMissionHelper.showGuidePopup(this, activity, callback = {
                initializeOverlayButton(needButtonAction = it)
            })
            return
        }
        // The overlay's completion only acts while the sheet is not expanded. It either performs a
        // cash-button tap or shows the overlay with bubble tips.
        findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).initialize(needButtonAction, callback = {
            if (state == State.HIDDEN) {
                if (needButtonAction) {
                    actionCashButton()
                } else {
                    findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).showWithBubbleTips()
                }
            }
        })
    }


    /**
     * Publishes the lifecycle hooks through the global CashButtonConfig. onDestroy dismisses the
     * held dialogs, releases both banners, uninitializes the ad networks and clears the global
     * reference. Any exception is logged instead of thrown.
     */
    private fun registerActivityEventCallbacks() {
        CashButtonConfig.activityEventCallbacks = ActivityEventCallbacks(
            activity = activity,
            popupAdsView = findViewById(R.id.avt_cp_base_popupAdsView),
            mediationBannerView = findViewById(R.id.avt_cp_base_mediation_banner),
            dockBottomTabMenuView = findViewById(R.id.avt_cp_base_bottomTabMenuView),
            flower = flower,
            onResumeCallback = registerCallback(this),
            onPauseCallback = {
                findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).onPause()
            },
            onDestroyCallback = {
                try {
                    cashBoxGuidePopupDialog?.dismiss()
                    popPopBoxGuidePopupDialog?.dismiss()
                    notificationSettingPopupDialog?.dismiss()
                    findViewById<LinearBannerView>(R.id.avt_cp_base_linear_banner).release()
                    findViewById<MediationBannerView>(R.id.avt_cp_base_mediation_banner).release()
                    ADNetworkInitializer.unInitialize(activity)
                    CashButtonConfig.activityEventCallbacks = null
                } catch (e: Exception) {
                    LogTracer.e { unInitError(e) }
                }
            }
        )
    }

    /**
     * Starts the service only when the button is enabled and the user allowed the notification
     * bar. From API 26 (O) a background start must use startForegroundService.
     */
    internal fun registerCashNotifyService() {
        if (CashButtonConfig.cashButtonStatus && PrefRepository.Account.allowNotificationBar) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.startForegroundService(Intent(context, CashNotifyService::class.java))
            } else {
                activity.startService(Intent(context, CashNotifyService::class.java))
            }
        }
    }

    /**
     * Shows at most one of the two box buttons. A next type other than CASH_BOX or POPPOP_BOX
     * hides both.
     */
    private fun setCashUpButton() {
        val nextType = AppDataStore.CashUpButton.nextType
        LogTracer.i { logSetCashUpButton(nextType) }
        findViewById<CashBoxButtonView>(R.id.avt_cp_base_cashBoxButton).apply {
            visibility = if (nextType == CashUpBoxType.CASH_BOX) View.VISIBLE else View.GONE
        }
        findViewById<PopPopBoxButtonView>(R.id.avt_cp_base_poppopBoxButton).apply {
            visibility = if (nextType == CashUpBoxType.POPPOP_BOX) View.VISIBLE else View.GONE
        }
    }

    /**
     * The inspection view's status callback hides the sheet. Both cash button views refresh their
     * state, and the sheet expands unless the caller passes false.
     */
    internal fun setInspectView(isExpanded: Boolean = true) {
        findViewById<CashButtonInspectionView>(R.id.avt_cp_base_inspectionView).also { view ->
            view.updateStatus {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }
        findViewById<CashButtonView>(R.id.avt_cp_base_cashButtonView).updateButtonState()
        findViewById<CashButtonView>(R.id.avt_cp_base_overlay_cashButtonView).updateButtonState()
        if (isExpanded) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Tips are shown only on a fully expanded sheet. Calling this while the sheet is hidden or
     * settling does nothing.
     */
    internal fun showDashBoardBubbleTips() {
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
            findViewById<DashBoardBubbleTips>(R.id.avt_cp_base_dashboard_bubbletips).show()
            findViewById<DashBoardBottomBubbleTips>(R.id.avt_cp_base_dashboard_bottom_bubbletips).show()
        }
    }

    /**
     * The box syncs refresh their button's availability when they complete. The cash sync ignores
     * its balance and inspection arguments and only initializes the overlay button when the button
     * is enabled. bindNickname runs right away, without waiting for any sync.
     */
    internal fun synchronization() {
        // 캐시버튼 관련 정책 및 재화 동기화
        AppDataStore.TicketCondition.synchronization()
        AppDataStore.RvTicketCondition.synchronization()
        AppDataStore.Ticket.synchronization()
        AppDataStore.CashBox.synchronization(callback = {
            findViewById<CashBoxButtonView>(R.id.avt_cp_base_cashBoxButton).updateCashBoxAvailable()
        })
        AppDataStore.PopPopBox.synchronization(callback = {
            findViewById<PopPopBoxButtonView>(R.id.avt_cp_base_poppopBoxButton).updatePopPopBoxAvailable()
        })
        AppDataStore.AttendanceBox.synchronization(callback = {
            findViewById<AttendanceBoxButtonView>(R.id.avt_cp_base_attendanceBoxButton).updateAttendanceBoxAvailable()
        })
        AppDataStore.Coin.synchronization()
        AppDataStore.Cash.synchronization(callback = { balance, isInspection ->
            if (CashButtonConfig.cashButtonStatus) {
                initializeOverlayButton()
            }
        })

        bindNickname()
    }

    /**
     * Returns true only if the sheet is already hidden. Any other state requests hiding and
     * returns false. Example: expanded gives false and the sheet starts closing; a call during
     * that settle gives false again; a call after it reaches hidden gives true.
     */
    fun dismissed(): Boolean {
        return when (bottomSheetBehavior.state) {
            BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_DRAGGING, BottomSheetBehavior.STATE_SETTLING, BottomSheetBehavior.STATE_EXPANDED -> {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                false
            }

            BottomSheetBehavior.STATE_HIDDEN -> {
                true
            }

            else -> {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                false
            }
        }
    }

    /**
     * Reflects the floating overlay button, not the dock.
     */
    val cashButtonVisibility
        get() = findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).isShow()

    /**
     * Reads true only for STATE_EXPANDED. Setting true expands the sheet and setting false hides
     * it.
     */
    var dockState: Boolean
        get() = bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED
        set(value) {
            if (value) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
            } else if (value.not()) {
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }
        }

    /**
     * Priority order: a visible bubble tip is dismissed and the callback is not called at all. A
     * dismissed guide popup, a visible popup ad (left open here) or an expanded sheet (hidden
     * here) report false. Only when none apply is true reported, leaving the back press to the
     * host.
     */
    fun onBackPressed(callback: ICashButtonBackPressedListener) {
        if (findViewById<DashBoardBubbleTips>(R.id.avt_cp_base_dashboard_bubbletips).visibility == View.VISIBLE) {
            findViewById<DashBoardBubbleTips>(R.id.avt_cp_base_dashboard_bubbletips).dismiss()
            return
        } else {
            // 출석 미션 안내 팝업이 닫힌 경우
            if (AttendanceMissionHelper.dismissGuidePopup(this)) {
                callback.onBackPressed(false)
                return
            }
            if (findViewById<PopupADView>(R.id.avt_cp_base_popupAdsView).visibility == View.VISIBLE) {
                callback.onBackPressed(false)
            } else if (state == State.EXPANDED) {
                state = State.HIDDEN
                callback.onBackPressed(false)
            } else {
                callback.onBackPressed(true)
            }
        }
    }

    /**
     * Clamped from below only: 0.2 becomes 0.4 and 0.7 stays 0.7. The value is stored globally
     * before it is applied to the overlay.
     */
    fun setButtonAlpha(buttonAlpha: Float) {
        val alpha = if (buttonAlpha < 0.4f) 0.4f else buttonAlpha
        AppConstants.Setting.CashButton.alpha = alpha
        findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).setButtonAlpha(alpha)
    }

    /**
     * Also dismisses tips, the popup ad and the sheet. The close flag is set only after the
     * overlay's hide completes. setCashButtonShow clears that flag through resetCloseState.
     */
    fun setCashButtonHide() {
        LogTracer.i { logCashButtonHide() }
        closeBubbleTips()
        findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).hide(hideCallback = {
            findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).setCloseCashButton(true)
        })
        findViewById<PopupADView>(R.id.avt_cp_base_popupAdsView).hide()
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    fun setCashButtonShow() {
        LogTracer.i { logCashButtonShow() }
        findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).show(resetCloseState = true)
    }

    /**
     * The two values the `state` property maps sheet states onto.
     */
    enum class State {
        EXPANDED, HIDDEN
    }

    /**
     * Skipped once the activity is finishing. The ticker shows the balance in locale format.
     */
    internal fun updateBalance() {
        if (activity.isFinishing.not()) {
            findViewById<DashboardView>(R.id.avt_cp_base_ly_dashboard_container).updateBalance()
            findViewById<TickerView>(R.id.avt_cp_base_tv_balance).text = AppDataStore.Cash.balance.toLocale
        }
    }


    private inner class BehaviorBottomSheet : BottomSheetBehavior.BottomSheetCallback() {

        /**
         * BottomSheetBehavior reports slideOffset from -1 (hidden) through 0 (collapsed) to 1
         * (expanded), so the background alpha 1 + offset fades from 0 at -1 to 0.5 at -0.5. A NaN
         * offset pins the alpha to 1 and both offsets to 0. The bottom-sheet popup is updated only
         * on that NaN path.
         */
        override fun onSlide(bottomSheet: View, slideOffset: Float) {
            closeBubbleTips()
            if (slideOffset.isNaN()) {
                findViewById<View>(R.id.avt_cp_base_view_background_layer).alpha = 1f
                findViewById<MediationBannerView>(R.id.avt_cp_base_mediation_banner).updateOffset(0f)
                findViewById<BottomSheetPopupView>(R.id.avt_cp_base_bottom_sheet_popup).updateOffset(0f)
            } else {
                findViewById<View>(R.id.avt_cp_base_view_background_layer).alpha = 1 + slideOffset
                findViewById<MediationBannerView>(R.id.avt_cp_base_mediation_banner).updateOffset(slideOffset)
            }
        }

        /**
         * The overlay button and the bottom-sheet popup receive every new state. Only EXPANDED and
         * HIDDEN have further handling here, and the other states are only forwarded.
         */
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            closeBubbleTips()
            findViewById<OverlayCashButtonLayout>(R.id.avt_cp_base_overlay_button).onStateChanged(newState)
            findViewById<BottomSheetPopupView>(R.id.avt_cp_base_bottom_sheet_popup).onStateChanged(newState)

            LogTracer.i { logStateChanged(this, newState) }
            when (newState) {
                // Opening enables the tap-to-close layer, resumes the linear banner, loads the
                // dashboard, runs the notification and attendance guides and tips, and requests a
                // mediation ad. Cash is acquired only if this opening has not acquired yet.
                BottomSheetBehavior.STATE_EXPANDED -> {
                    LogTracer.i {
                        logStateExpanded()
                    }
                    findViewById<View>(R.id.avt_cp_base_view_background_action_layer).visibility = View.VISIBLE
                    findViewById<LinearBannerView>(R.id.avt_cp_base_linear_banner).onResume()
                    findViewById<DashboardView>(R.id.avt_cp_base_ly_dashboard_container).loadDashboard()
                    NotifyHelper.showGuidePopup(activity)
                    AttendanceMissionHelper.action(activity)
                    // 튜토리얼 팁
                    showDashBoardBubbleTips()
                    // 미디에이션 배너 광고 요청
                    findViewById<MediationBannerView>(R.id.avt_cp_base_mediation_banner).requestAD()
                    if (clickState == State.HIDDEN) {
                        clickState = State.EXPANDED
                        actionCashAcquire(callback = actionCashAcquireFromSheet(this))
                    }
                }

                // Closing removes the tap-to-close layer, pauses the linear banner and releases
                // the mediation banner, which the next expansion requests again.
                BottomSheetBehavior.STATE_HIDDEN -> {
                    LogTracer.i {
                        logStateHidden()
                    }
                    findViewById<View>(R.id.avt_cp_base_view_background_action_layer).visibility = View.GONE
                    findViewById<LinearBannerView>(R.id.avt_cp_base_linear_banner).onPause()
                    findViewById<MediationBannerView>(R.id.avt_cp_base_mediation_banner).release()
                }
            }
        }
    }

    /**
     * Opens MainActivity on the chosen tab, then resets the dock's tab selection to NONE.
     */
    private inner class CallbackBottomTab : IBottomTabCallback {
        override fun onSelected(selectTab: BottomTabMenuType) {
            val parcel = MainParcel.createWithTab(selectTab)
            MainActivity.start(activity = activity, parcel)
            findViewById<BottomTabMenuView>(R.id.avt_cp_base_bottomTabMenuView).setCurrentTab(BottomTabMenuType.NONE)
        }
    }

    /**
     * itemCode is overwritten on every selection before dispatch, even for item types with no
     * action. The attendance box button reads it later.
     */
    private inner class CallbackDashboard : IDashboardCallback {
        var itemCode: String = ""
        override fun onSelected(itemType: DashboardItemType, itemCode: String) {
            this.itemCode = itemCode
            when (itemType) {
                // PICK and PURCHASE open the same pick screen with the item code.
                DashboardItemType.PICK, DashboardItemType.PURCHASE -> {
                    MainActivity.start(activity = activity, MainParcel.createWithPick(itemCode))
                }

                DashboardItemType.OFFERWALL -> {
                    MainActivity.start(activity = activity, MainParcel.createWithOfferwall(itemCode))
                }

                DashboardItemType.BANKING -> {
                    BankingMainActivity.start(activity = activity)
                }

                DashboardItemType.DEFAULT_FRIEND_INVITE -> {
                    InviteFriendMainActivity.start(activity = activity)
                }

                else -> {}
            }
        }

        /**
         * Dashboard load completion needs no handling here.
         */
        override fun onLoaded(): Unit = Unit
    }

}
