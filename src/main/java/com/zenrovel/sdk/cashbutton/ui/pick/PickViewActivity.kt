/*
 * Runs a single prize screen that either spins a horizontal strip of prize and blank tiles to
 * reveal a draw result or, when the parcel's absolute flag is set, confirms a direct purchase.
 * onCreate reads the launch parcel, builds the views and calls requestPickItem, whose success
 * binds the first READY state. A pick or retry tap goes through account verification, then
 * executePick posts to the server after one second; the reply updates the cash balance, records
 * isWin and binds ING. A spin then smooth-scrolls to tile 48 or 49, and onScrollCallback turns the
 * stopped scroll into WIN or BOOM. viewBindPickStatus decides which state layouts and buttons are
 * visible, and pickStatusSelected, isWin and pickAmount carry state between these steps.
 */
package com.zenrovel.sdk.cashbutton.ui.pick

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.AppDataStore
import com.zenrovel.sdk.cashbutton.core.common.MessageDialogHelper
import com.zenrovel.sdk.cashbutton.core.common.VerifyAccountLinkHelper
import com.zenrovel.sdk.cashbutton.core.entity.base.ActivityTransitionType
import com.zenrovel.sdk.cashbutton.core.entity.base.BottomTabMenuType
import com.zenrovel.sdk.cashbutton.core.entity.base.VerifyAccountActionType
import com.zenrovel.sdk.cashbutton.core.entity.network.response.itempick.ResPick
import com.zenrovel.sdk.cashbutton.core.entity.network.response.itempick.ResPickItem
import com.zenrovel.sdk.cashbutton.core.entity.parcel.MainParcel
import com.zenrovel.sdk.cashbutton.core.entity.parcel.PickParcel
import com.zenrovel.sdk.cashbutton.core.extension.extraParcel
import com.zenrovel.sdk.cashbutton.core.extension.toLocale
import com.zenrovel.sdk.cashbutton.core.extension.start
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.network.EnvelopeFailure
import com.zenrovel.sdk.cashbutton.core.network.IEnvelopeCallback
import com.zenrovel.sdk.cashbutton.core.network.showDialog
import com.zenrovel.sdk.cashbutton.core.repository.remote.ApiItemPick
import com.zenrovel.sdk.cashbutton.core.widget.HeaderSmallView
import com.zenrovel.sdk.cashbutton.core.widget.adboard.LinearBannerView
import com.zenrovel.sdk.cashbutton.ui.base.AppBaseActivity
import com.zenrovel.sdk.cashbutton.ui.main.MainActivity

class PickViewActivity : AppBaseActivity(), View.OnClickListener {
    companion object {
        const val NAME = "PickViewActivity"
        const val CODE = "00000"

        private const val EXTRA_ITEM_PARCEL = "parcel:pick-item"

        /**
         * Launches the screen with the parcel under EXTRA_ITEM_PARCEL; FLAG_ACTIVITY_CLEAR_TOP
         * closes activities above an existing instance in the task instead of stacking a second
         * copy.
         */
        fun start(activity: Activity, parcel: PickParcel, options: Bundle?) {
            Intent(activity, PickViewActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(EXTRA_ITEM_PARCEL, parcel)
            }.let { activity.start(it, ActivityTransitionType.NONE.value, false, options) }
        }
    }

    /**
     * Screen phases: READY waits for a tap, ING covers the time from the server reply until the
     * spin or purchase delay ends, BOOM shows a miss, WIN shows a prize or completed purchase.
     */
    internal enum class PickStatus {
        READY, ING, BOOM, WIN
    }

    override val activityTransitionType: ActivityTransitionType = ActivityTransitionType.NONE

    /**
     * When true the screen works as a purchase: purchase wording, no spin, and ING moves to WIN by
     * itself after 800 ms.
     */
    var absolute: Boolean = false
    lateinit var pickItemID: String
    /**
     * Price from the item request, shown on the pick button and compared with
     * AppDataStore.Cash.balance to enable pick and retry; it stays 0 until requestPickItem
     * succeeds.
     */
    var pickAmount: Int = 0

    /**
     * Scroll speed for the spin: calculateSpeedPerPixel returns millisPerInch / densityDpi, so at
     * 480 dpi each pixel takes 150 / 480 = 0.3125 ms.
     */
    private var millisPerInch = 150f
    /**
     * Current phase, written only by viewBindPickStatus and read by the header back action.
     */
    private var pickStatusSelected: PickStatus = PickStatus.READY
    /**
     * Tile count of the spinner; the result targets its last two positions.
     */
    private val spinnerItemCount = 50

    private lateinit var linearSmoothScroller: LinearSmoothScroller
    private lateinit var layoutManager: LinearLayoutManager
    /**
     * Result of the latest postPick, read by executePickResult to choose the target tile and by
     * onScrollCallback to choose WIN or BOOM.
     */
    var isWin: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avtcb_ly_pick_view_activity)

        // Each value re-reads the parcel; a missing parcel or field falls back to false, empty
        // text or 0.
        absolute = extraParcel<PickParcel>(EXTRA_ITEM_PARCEL)?.absolute ?: false
        pickItemID = extraParcel<PickParcel>(EXTRA_ITEM_PARCEL)?.pickItemID ?: ""
        val itemTitle = extraParcel<PickParcel>(EXTRA_ITEM_PARCEL)?.title ?: ""
        val brandName = extraParcel<PickParcel>(EXTRA_ITEM_PARCEL)?.brandName ?: ""
        val amount = extraParcel<PickParcel>(EXTRA_ITEM_PARCEL)?.amount ?: 0
        val strAmount = amount.toLocale
        val itemImageURL = extraParcel<PickParcel>(EXTRA_ITEM_PARCEL)?.imageUrl ?: ""

        // Without an id no request can be made, so only the error dialog is shown, its confirm
        // finishes the activity, and no views or listeners are set up.
        if (this.pickItemID.isEmpty()) {
            MessageDialogHelper.confirm(context = this, message = R.string.zenrovel_string_message_error_common, positive = { finish() }).show()
            return
        }

        findViewById<HeaderSmallView>(R.id.avt_cp_pva_header).actionBack {
            // Header back does nothing during ING.
            if (this.pickStatusSelected == PickStatus.ING) {
                return@actionBack
            }
            onBackPressed()
        }

        this.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Scroller reused for every spin; its speed comes from millisPerInch.
        this.linearSmoothScroller = object : LinearSmoothScroller(this) {
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float = (millisPerInch / displayMetrics.densityDpi)
        }

        // 화면 구성
        findViewById<TextView>(R.id.avt_cp_pva_tv_title).text = itemTitle
        // Parcel values are shown at once; requestPickItem later overwrites amount and brand name
        // with the server response.
        findViewById<TextView>(R.id.avt_cp_pva_tv_amount).text = strAmount
        findViewById<TextView>(R.id.avt_cp_pva_tv_brand_name).text = brandName

        // Purchase mode swaps header title, ready image, backgrounds, retry label and win
        // description; pick mode leaves them as the layout sets them.
        if (absolute) {
            findViewById<HeaderSmallView>(R.id.avt_cp_pva_header).updateTitleResource(R.string.zenrovel_string_purchase)
            glider.load(itemImageURL).into(findViewById<ImageView>(R.id.avt_cp_pva_iv_ready))
            findViewById<FrameLayout>(R.id.avt_cp_pva_ly_item).setBackgroundResource(R.drawable.avtcb_shp_rt_ffedd5_r20)
            findViewById<ImageView>(R.id.avt_cp_pva_iv_ready).setBackgroundResource(R.drawable.avtcb_shp_rt_ffedd5_r20)
            findViewById<Button>(R.id.avt_cp_pva_button_retry).setText(R.string.zenrovel_string_button_purchase_retry)
            findViewById<TextView>(R.id.avt_cp_pva_tv_win_description).setText(R.string.zenrovel_string_please_check_your_inventory_for_the_purchase)
        }

        // GIFT Pick
        findViewById<RecyclerView>(R.id.avt_cp_pva_rcv_lottery).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.avt_cp_pva_rcv_lottery).layoutManager = this.layoutManager
        findViewById<RecyclerView>(R.id.avt_cp_pva_rcv_lottery).adapter = PickLotteryAdapter(itemImageURL)
        findViewById<RecyclerView>(R.id.avt_cp_pva_rcv_lottery).addOnScrollListener(onScrollCallback)
        // Returning true from onInterceptTouchEvent hands every touch to this listener, whose
        // onTouchEvent does nothing, so users cannot drag the strip; only executePickResult moves
        // it.
        findViewById<RecyclerView>(R.id.avt_cp_pva_rcv_lottery).addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return true   // 스크롤 잠금
            }
        })

        // Pick, Retry, Inventory 버튼
        findViewById<Button>(R.id.avt_cp_pva_button_pick).setOnClickListener { requestPick() }
        // Retry after a win uses the same path as the first pick, so it repeats verification and
        // the server call.
        findViewById<Button>(R.id.avt_cp_pva_button_retry).setOnClickListener { requestPick() }
        // Inventory is the only button routed to onClick.
        findViewById<Button>(R.id.avt_cp_pva_button_inventory).setOnClickListener(this)

        // GIFT Item View 요청
        requestPickItem()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.avt_cp_pva_button_inventory -> {
                // Opens the main screen on its inventory tab with auth = true.
                MainActivity.start(this, parcel = MainParcel(tabMenuType = BottomTabMenuType.INVENTORY), auth = true)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The banner view is released here and paused and resumed along with the activity in
        // onPause and onResume.
        findViewById<LinearBannerView>(R.id.avt_cp_fmf_linearBannerView).release()
    }

    override fun onPause() {
        super.onPause()
        findViewById<LinearBannerView>(R.id.avt_cp_fmf_linearBannerView).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<LinearBannerView>(R.id.avt_cp_fmf_linearBannerView).onResume()
    }

    override fun onBackPressed() {
        // Both header back and system back end here, finishing after any running activity
        // transition is reversed.
        supportFinishAfterTransition()
    }

    /**
     * Sends the pick or purchase after delay ms, posted on the header view so the request starts
     * on the main thread; requestPick has already shown the loading dialog, which both callbacks
     * dismiss.
     */
    private fun executePick(delay: Long = 0L) {
        findViewById<HeaderSmallView>(R.id.avt_cp_pva_header).postDelayed(object : Runnable {
            override fun run() {
                ApiItemPick.postPick(pickItemID, object : IEnvelopeCallback<ResPick> {
                    override fun onFailure(failure: EnvelopeFailure) {
                        loadingDialog.dismiss()
                        // A failure returns to READY after its dialog, re-enabling the pick button
                        // if the balance still covers pickAmount.
                        failure.showDialog(this@PickViewActivity) {
                            viewBindPickStatus(PickStatus.READY)
                        }
                    }

                    override fun onSuccess(success: ResPick) {
                        loadingDialog.dismiss()
                        // 사용자 캐시 잔액 업데이트
                        AppDataStore.Cash.updateValue(success.balance)
                        // The header refresh follows the store update so it shows the balance from
                        // this response.
                        findViewById<HeaderSmallView>(R.id.avt_cp_pva_header).refreshBalance()
                        // 당첨/미당첨 여부 기억, 당첨인 경우 코멘트팝업 발생 여부 체크
                        isWin = success.isWin
                        // The flag is only ever raised here: a win sets it to true and a later
                        // miss cannot clear it.
                        if (!AppConstants.Setting.App.hasCommentPopup) {
                            AppConstants.Setting.App.hasCommentPopup = isWin
                        }
                        // ITEM PICKING
                        viewBindPickStatus(PickStatus.ING)
                        // Binding ING just before this disables the pick button and, in purchase
                        // mode, schedules WIN after 800 ms; only pick mode spins, and
                        // onScrollCallback later binds WIN or BOOM.
                        if (!absolute) { // 뽑기인 경우에만 스피닝 결과 표시
                            executePickResult()
                        }
                    }
                })
            }

        }, delay)
    }

    private fun executePickResult() {
        // Jumping back to tile 0 first gives every spin, retries included, the same full run; post
        // waits for that layout so the smooth scroll starts from tile 0.
        findViewById<RecyclerView>(R.id.avt_cp_pva_rcv_lottery).scrollToPosition(0)
        findViewById<RecyclerView>(R.id.avt_cp_pva_rcv_lottery).post(Runnable {
            // 결과표시(당첨<-선물상품/미당첨<-꽝)
            linearSmoothScroller.setTargetPosition(if (isWin) spinnerItemCount - 2 else spinnerItemCount - 1)
            layoutManager.startSmoothScroll(linearSmoothScroller)
        })
    }

    private fun requestPick() {
        // Verification runs as PURCHASE or PICK by mode, and only its success callback starts the
        // request.
        VerifyAccountLinkHelper.verifyAccount(context = this, verifyAccountActionType = if (absolute) {
            VerifyAccountActionType.PURCHASE
        } else {
            VerifyAccountActionType.PICK
        }) {
            loadingDialog.show()
            // The loading dialog covers the one-second wait before postPick is sent.
            executePick(delay = 1000L)
        }
    }

    /**
     * Loads current price and brand for pickItemID; a failure closes the screen after the dialog,
     * and success binds the first READY state.
     */
    private fun requestPickItem() {
        loadingDialog.show()
        ApiItemPick.getPickItem(this.pickItemID, object : IEnvelopeCallback<ResPickItem> {
            override fun onFailure(failure: EnvelopeFailure) {
                loadingDialog.dismiss()
                failure.showDialog(this@PickViewActivity) { finish() }
            }

            override fun onSuccess(success: ResPickItem) {
                loadingDialog.dismiss()
                this@PickViewActivity.pickAmount = success.amount
                findViewById<TextView>(R.id.avt_cp_pva_tv_amount).text = success.amount.toLocale
                findViewById<TextView>(R.id.avt_cp_pva_tv_brand_name).text = success.brandName
                viewBindPickStatus(PickStatus.READY)
            }
        })
    }

    /**
     * Hides every state view first so each state shows only what its branch makes visible; a view
     * added to a state must also be added to this reset.
     */
    internal fun viewBindPickStatus(pickStatus: PickStatus) {
        findViewById<ImageView>(R.id.avt_cp_pva_iv_ready).visibility = View.GONE
        findViewById<ImageView>(R.id.avt_cp_pva_iv_confetti).visibility = View.GONE
        findViewById<LinearLayout>(R.id.avt_cp_pva_ly_ready).visibility = View.GONE
        findViewById<LinearLayout>(R.id.avt_cp_pva_ly_boom).visibility = View.GONE
        findViewById<LinearLayout>(R.id.avt_cp_pva_ly_win).visibility = View.GONE
        findViewById<Button>(R.id.avt_cp_pva_button_pick).visibility = View.GONE
        findViewById<Button>(R.id.avt_cp_pva_button_inventory).visibility = View.GONE
        findViewById<Button>(R.id.avt_cp_pva_button_retry).visibility = View.GONE

        pickStatusSelected = pickStatus
        when (pickStatus) {
            PickStatus.READY -> {
                if (absolute) {
                    findViewById<Button>(R.id.avt_cp_pva_button_pick).text = String.format(getString(R.string.zenrovel_string_button_purchase_confirm), pickAmount)
                    findViewById<TextView>(R.id.avt_cp_pva_tv_ready_description).setText(R.string.zenrovel_string_touch_the_button_to_purchase_a_prize)
                } else {
                    findViewById<Button>(R.id.avt_cp_pva_button_pick).text = String.format(getString(R.string.zenrovel_string_button_pick_confirm), pickAmount)
                    findViewById<TextView>(R.id.avt_cp_pva_tv_ready_description).setText(R.string.zenrovel_string_touch_the_button_to_pick_a_prize)
                }
                findViewById<ImageView>(R.id.avt_cp_pva_iv_ready).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.avt_cp_pva_ly_ready).visibility = View.VISIBLE
                // Enabled only while the cached balance is at least pickAmount; for example a
                // balance of 90 with pickAmount 100 leaves it disabled.
                findViewById<Button>(R.id.avt_cp_pva_button_pick).isEnabled = AppDataStore.Cash.balance >= pickAmount
                findViewById<Button>(R.id.avt_cp_pva_button_pick).visibility = View.VISIBLE
            }

            PickStatus.ING -> {
                if (absolute) {
                    findViewById<Button>(R.id.avt_cp_pva_button_pick).setText(R.string.zenrovel_string_button_purchase_ing)
                    findViewById<TextView>(R.id.avt_cp_pva_tv_ready_description).setText(R.string.zenrovel_string_purchase_ing)
                    // Purchase mode has no spin, so this delay alone moves ING to WIN.
                    findViewById<Button>(R.id.avt_cp_pva_button_pick).postDelayed({ viewBindPickStatus(PickStatus.WIN) }, 800L)
                } else {
                    findViewById<Button>(R.id.avt_cp_pva_button_pick).setText(R.string.zenrovel_string_button_pick_ing)
                    findViewById<TextView>(R.id.avt_cp_pva_tv_ready_description).setText(R.string.zenrovel_string_doo_goo_doo_goo_doo_goo)
                }
                findViewById<LinearLayout>(R.id.avt_cp_pva_ly_ready).visibility = View.VISIBLE
                findViewById<Button>(R.id.avt_cp_pva_button_pick).isEnabled = false
                findViewById<Button>(R.id.avt_cp_pva_button_pick).visibility = View.VISIBLE
            }

            PickStatus.BOOM -> {
                findViewById<LinearLayout>(R.id.avt_cp_pva_ly_boom).visibility = View.VISIBLE
                // BOOM reuses the pick button as retry; its click still calls requestPick.
                findViewById<Button>(R.id.avt_cp_pva_button_pick).setText(R.string.zenrovel_string_button_pick_retry)
                findViewById<Button>(R.id.avt_cp_pva_button_pick).isEnabled = AppDataStore.Cash.balance >= pickAmount
                findViewById<Button>(R.id.avt_cp_pva_button_pick).visibility = View.VISIBLE
            }

            PickStatus.WIN -> {
                if (absolute) {
                    findViewById<TextView>(R.id.avt_cp_pva_tv_win_result_text).setText(R.string.zenrovel_string_i_purchase)
                    // Confetti gets toVisible(false) for a purchase and toVisible(true) for a
                    // prize win.
                    findViewById<ImageView>(R.id.avt_cp_pva_iv_confetti).toVisible(false)
                } else {
                    findViewById<TextView>(R.id.avt_cp_pva_tv_win_result_text).setText(R.string.zenrovel_string_i_won)
                    findViewById<ImageView>(R.id.avt_cp_pva_iv_confetti).toVisible(true)
                }
                findViewById<LinearLayout>(R.id.avt_cp_pva_ly_win).visibility = View.VISIBLE
                findViewById<Button>(R.id.avt_cp_pva_button_inventory).visibility = View.VISIBLE
                // Retry uses the same balance rule as the pick button, checked against the balance
                // just stored from the pick response.
                findViewById<Button>(R.id.avt_cp_pva_button_retry).isEnabled = AppDataStore.Cash.balance >= pickAmount
                findViewById<Button>(R.id.avt_cp_pva_button_retry).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called on each scroll-state change, including the start of the spin, so it acts only once
     * the strip is near its end.
     */
    private val onScrollCallback = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            (recyclerView.layoutManager as LinearLayoutManager).let { llm ->
                val visibleItemCount = llm.childCount
                val totalItemCount = llm.itemCount
                val firstVisibleItemPosition = llm.findFirstCompletelyVisibleItemPosition()
                // With 50 tiles the condition is first + visible >= 49; for example first fully
                // visible tile 47 with 3 child views gives 50 and binds the result, while at the
                // start of a spin 0 + 3 stays below 49.
                val isAtLastItem = firstVisibleItemPosition + visibleItemCount >= totalItemCount - 1
                if (isAtLastItem) {
                    when {
                        isWin -> viewBindPickStatus(PickStatus.WIN)
                        !isWin -> viewBindPickStatus(PickStatus.BOOM)
                    }
                }
            }
        }
    }

    /**
     * Spinner tiles; the count is fixed at spinnerItemCount and only the image differs per
     * position.
     */
    inner class PickLotteryAdapter(private val imageUrl: String) : RecyclerView.Adapter<PickLotteryAdapter.ItemViewHolder>() {
        override fun getItemCount(): Int = spinnerItemCount

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.avtcb_ly_list_row_pick_spinning, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // (position + 1) % 2 == 1 holds for even positions: position 0 gives 1 and loads the
            // prize image, position 1 gives 0 and shows the blank drawable.
            holder.bindView(isPickItem = (position + 1) % 2 == 1)
        }

        inner class ItemViewHolder(val containerView: View) : RecyclerView.ViewHolder(containerView) {
            fun bindView(isPickItem: Boolean) {
                if (isPickItem) {
                    glider.load(this@PickLotteryAdapter.imageUrl).into(itemView.findViewById<ImageView>(R.id.iv_spinning))
                } else {
                    itemView.findViewById<ImageView>(R.id.iv_spinning).setImageResource(R.drawable.avtcb_vd_pick_boom)
                }
            }
        }
    }
}
