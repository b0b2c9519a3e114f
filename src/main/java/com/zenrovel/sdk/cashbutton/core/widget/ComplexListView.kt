/*
 * Shows one of four panels, a RecyclerView list or a loading, error or empty panel, inflated from
 * a single layout, and keeps that choice in step with the list's adapter. setStatus records the
 * status, hides all four panels and then reveals the one that matches. checkComplexStatus derives
 * CONTENT or EMPTY from the adapter's item count. setListAdapter moves one data observer from the
 * old adapter to the new one, so inserts, removals and full changes re-run that check.
 */
package com.zenrovel.sdk.cashbutton.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

class ComplexListView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Starts as LOADING, matching the panel that init makes visible; setStatus compares against it
     * to skip redundant updates.
     */
    private var status = ComplexStatus.LOADING

    /**
     * A single lazily created instance, so the object unregistered from the old adapter is the
     * same one registered earlier. Only full changes, inserts and removals are handled; range
     * updates and moves leave the item count as it was.
     */
    private val observer by lazy {
        object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                checkComplexStatus()
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                checkComplexStatus()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                checkComplexStatus()
            }
        }
    }

    /**
     * Init sets visibility directly because status already equals LOADING, so the setStatus call
     * below returns early and changes nothing.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.avtcb_ly_component_complex_list_view, this)

        findViewById<FrameLayout>(R.id.avt_cp_crwvl_innerLoading).toVisible(true)
        findViewById<RelativeLayout>(R.id.avt_cp_crwvl_innerError).toVisible(false)
        findViewById<LinearLayout>(R.id.avt_cp_crwvl_innerEmpty).toVisible(false)
        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).toVisible(false)

        setStatus(ComplexStatus.LOADING)
    }

    /**
     * Each click disables the retry button, schedules it to be enabled again after debounceTime
     * milliseconds (1000 by default), and then runs the action, so repeated taps within that
     * window are ignored. Calling this again replaces the earlier listener.
     */
    fun actionRetry(debounceTime: Long = 1000L, action: () -> Unit) {
        findViewById<Button>(R.id.avt_cp_crwvl_button_retry).setOnClickListener {
            findViewById<Button>(R.id.avt_cp_crwvl_button_retry).isEnabled = false
            findViewById<Button>(R.id.avt_cp_crwvl_button_retry).postDelayed({
                findViewById<Button>(R.id.avt_cp_crwvl_button_retry).isEnabled = true
            }, debounceTime)
            action()
        }
    }

    /**
     * Never produces LOADING or ERROR, so any adapter change seen by the observer replaces those
     * states. A null adapter counts as EMPTY. For example, 3 items gives CONTENT and 0 items gives
     * EMPTY.
     */
    fun checkComplexStatus() {
        val adapter = findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).adapter
        if (adapter != null) {
            setStatus(
                if (adapter.itemCount > 0)
                    ComplexStatus.CONTENT
                else
                    ComplexStatus.EMPTY
            )
        } else {
            setStatus(ComplexStatus.EMPTY)
        }
    }

    fun getListLayoutManager() = findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).layoutManager

    fun getStatus() = status

    /**
     * Queues the action on the list view's message queue, so it runs on the UI thread after
     * pending work such as layout.
     */
    fun requestListPost(action: () -> Unit) {
        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).post {
            action()
        }
    }

    fun requestListPostDelayed(action: () -> Unit, debounceTime: Long) {
        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).postDelayed({
            action()
        }, debounceTime)
    }

    /**
     * The observer is unregistered from the outgoing adapter before the swap, so the old adapter
     * stops driving the status. Passing null leaves no observer and results in EMPTY. Any
     * exception is logged and not rethrown, and the status may then stay as it was.
     */
    fun setListAdapter(adapter: RecyclerView.Adapter<*>?) {
        try {
            findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).adapter?.unregisterAdapterDataObserver(observer)
            findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).adapter = adapter
            findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).adapter?.registerAdapterDataObserver(observer)
            checkComplexStatus()
        } catch (ex: Exception) {
            LogTracer.e { "ComplexListView -> setListAdapter -> Exception -> ${ex.message}" }
        }
    }

    fun setListAddItemDecoration(decor: RecyclerView.ItemDecoration) =
        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).addItemDecoration(decor)

    fun setListAddOnScrollListener(onScrollListener: RecyclerView.OnScrollListener) =
        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).addOnScrollListener(onScrollListener)

    fun setListHasFixedSize(hasFixedSize: Boolean) =
        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).setHasFixedSize(hasFixedSize)

    fun setListLayoutManager(layoutManager: RecyclerView.LayoutManager?) {
        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).layoutManager = layoutManager
    }

    fun setListScrollToPosition(position: Int) =
        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).scrollToPosition(position)

    fun setListSmoothScrollToPosition(position: Int) =
        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).smoothScrollToPosition(position)

    /**
     * Returning early on an unchanged value means repeated calls do not touch the views. Otherwise
     * every panel is hidden first, so exactly one is visible afterwards.
     */
    fun setStatus(value: ComplexStatus) {
        if (status == value) return
        status = value

        findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).toVisible(false)
        findViewById<FrameLayout>(R.id.avt_cp_crwvl_innerLoading).toVisible(false)
        findViewById<RelativeLayout>(R.id.avt_cp_crwvl_innerError).toVisible(false)
        findViewById<LinearLayout>(R.id.avt_cp_crwvl_innerEmpty).toVisible(false)

        when (status) {
            ComplexStatus.CONTENT -> findViewById<RecyclerView>(R.id.avt_cp_crwvl_innerList).toVisible(true)
            ComplexStatus.LOADING -> findViewById<FrameLayout>(R.id.avt_cp_crwvl_innerLoading).toVisible(true)
            ComplexStatus.ERROR -> findViewById<RelativeLayout>(R.id.avt_cp_crwvl_innerError).toVisible(true)
            ComplexStatus.EMPTY -> findViewById<LinearLayout>(R.id.avt_cp_crwvl_innerEmpty).toVisible(true)
        }
    }


    /**
     * LOADING is the initial state and ERROR is set only by callers. CONTENT and EMPTY also come
     * from checkComplexStatus.
     */
    enum class ComplexStatus {
        // 컨텐츠
        CONTENT,

        // 로딩
        LOADING,

        // 에러
        ERROR,

        // 없음
        EMPTY
    }
}
