/*
 * Drives the registration step where the user enters a four-digit birth year, inside the host
 * AccountRegisterActivity. Each text change is checked against AppConstants.Account.ageRange; the
 * result enables or disables the Next button and recolors the underline and range hint. Next, or
 * the keyboard Done action, passes the stored year to the activity and moves to the email step.
 * The back icon returns to the gender step, and a LoadingDialog created on create is dismissed on
 * stop and destroy.
 */
package com.zenrovel.sdk.cashbutton.ui.account.register.join

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.common.MessageDialogHelper
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.widget.dialog.LoadingDialog
import com.zenrovel.sdk.cashbutton.ui.account.register.AccountRegisterActivity
import com.zenrovel.sdk.cashbutton.ui.base.AppBaseFragment

internal class JoinAgeFragment : AppBaseFragment(), TextWatcher, TextView.OnEditorActionListener {

    internal companion object {
        fun createInstance(): JoinAgeFragment = JoinAgeFragment()
        internal const val CODE: String = "00000"
        internal const val NAME: String = "JoinAgeFragment"
    }

    private lateinit var parentActivity: AccountRegisterActivity
    private var birthYear: String = ""
    private var messageRangeDescription = ""
    private lateinit var loadingDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is attached to any other activity, so this fragment may
        // only be hosted by AccountRegisterActivity.
        this.parentActivity = activity as AccountRegisterActivity
        this.loadingDialog = LoadingDialog(this.parentActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with a null root, so layout params on the root view are not resolved against a
        // container.
        return inflater.inflate(R.layout.avtcb_ly_account_join_age_fragment, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hint shows both ends of the allowed range; the same formatted text is reused as the
        // message of the out-of-range dialog in moveToNext.
        messageRangeDescription =
            getString(R.string.zenrovel_string_birth_year_limit)
                .format(AppConstants.Account.ageRange.first.toString(), AppConstants.Account.ageRange.second.toString())
        view.findViewById<TextView>(R.id.avt_cp_ajaf_tv_age_range).text = messageRangeDescription
        view.findViewById<EditText>(R.id.avt_cp_ajaf_et_age).also {
            it.setOnEditorActionListener(this)
            it.addTextChangedListener(this)
        }
        view.findViewById<Button>(R.id.avt_cp_ajaf_button_next).also {
            it.setOnClickListener { this.moveToNext() }
        }
        view.findViewById<ImageView>(R.id.avt_cp_ajaf_iv_action_back).also {
            it.setOnClickListener { this.parentActivity.moveJoinGender(isBackMove = false) }
        }
    }

    /**
     * Click.Listener
     */
    private fun moveToNext() {
        // birthYear is written only by onTextChanged, and only with a four-digit value inside the
        // range, but it is not cleared when the text later becomes invalid, so the range is
        // checked again here before moving on.
        if (birthYear.toInt() < AppConstants.Account.ageRange.first || birthYear.toInt() > AppConstants.Account.ageRange.second) {
            MessageDialogHelper.confirm(this.parentActivity, messageRangeDescription) {
                // Clearing the field runs onTextChanged again with an empty value, which disables
                // Next until a valid year is typed.
                this.requireView().findViewById<EditText>(R.id.avt_cp_ajaf_et_age).setText("")
                this.requireView().findViewById<EditText>(R.id.avt_cp_ajaf_et_age).requestFocus()
            }.show()
        } else {
            // The year is handed to the activity before navigating, so the next step can see it.
            this.parentActivity.updateBirthYear(birthYear)
            this.parentActivity.moveJoinEmail(isBackMove = true)
        }
    }

    /**
     * OnEditorActionListener
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Done only acts while Next is enabled, so the keyboard goes through the same check as a
        // tap.
        if (actionId == EditorInfo.IME_ACTION_DONE && this.requireView().findViewById<Button>(R.id.avt_cp_ajaf_button_next).isEnabled) {
            this.requireView().findViewById<Button>(R.id.avt_cp_ajaf_button_next).performClick()
        }
        // Returning false leaves the editor action unconsumed, so default IME handling still runs.
        return false
    }

    /**
     * TextWatcher
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        var processInputYear = false
        // The trim removes leading and trailing control characters and spaces, so " 1990 " is
        // checked as "1990".
        val value = s.toString().trim { it <= ' ' }
        // Only exactly four characters are evaluated; "199" or "19900" skip this block and fall
        // into the disabled branch below.
        if (value.length == 4) {
            try {
                val inputYear = value.toInt()
                if (AppConstants.Account.ageRange.first <= inputYear && AppConstants.Account.ageRange.second >= inputYear) {
                    processInputYear = true
                    birthYear = value
                }
            } catch (e: Exception) {
                // A four-character value that fails to parse clears the field, which starts a new
                // onTextChanged pass with empty text; this pass then continues into the disabled
                // branch below.
                this.requireView().findViewById<EditText>(R.id.avt_cp_ajaf_et_age).setText("")
                this.requireView().findViewById<EditText>(R.id.avt_cp_ajaf_et_age).requestFocus()
                this.requireView().findViewById<TextView>(R.id.avt_cp_ajaf_tv_age_range).setTextColor(
                    Color.parseColor("#FF213D")
                )
            }
        }
        // Only a parsed in-range year reaches the enabled state; every other input disables Next
        // and applies the error color to both the underline and the hint.
        if (processInputYear) {
            this.requireView().findViewById<Button>(R.id.avt_cp_ajaf_button_next).isEnabled = true
            this.requireView().findViewById<View>(R.id.avt_cp_ajaf_line_verify).setBackgroundColor(
                Color.parseColor("#212121")
            )
            this.requireView().findViewById<TextView>(R.id.avt_cp_ajaf_tv_age_range).setTextColor(
                Color.parseColor("#757575")
            )
        } else {
            this.requireView().findViewById<Button>(R.id.avt_cp_ajaf_button_next).isEnabled = false
            this.requireView().findViewById<View>(R.id.avt_cp_ajaf_line_verify).setBackgroundColor(
                Color.parseColor("#FF213D")
            )
            this.requireView().findViewById<TextView>(R.id.avt_cp_ajaf_tv_age_range).setTextColor(
                Color.parseColor("#FF213D")
            )
        }
    }

    override fun afterTextChanged(s: Editable?) = Unit

    override fun onStop() {
        super.onStop()
        // Dismissal is wrapped so that a failure while the activity is stopping is logged rather
        // than thrown.
        try {
            loadingDialog.dismiss()
            LogTracer.i { "$NAME -> LifeCycle -> onStop -> loadingDialog:dismiss" }
        } catch (e: Exception) {
            LogTracer.e { "$NAME -> onStop -> dismiss -> error -> ${e.message}" }
        }
    }

    override fun onDestroy() {
        // onDestroy repeats the dismissal for cases where onStop did not close the dialog; a
        // failure is again only logged.
        super.onDestroy()
        try {
            loadingDialog.dismiss()
            LogTracer.i { "$NAME -> LifeCycle -> onDestroy -> loadingDialog:dismiss" }
        } catch (e: Exception) {
            LogTracer.e { "$NAME -> onDestroy -> dismiss -> error -> ${e.message}" }
        }
    }
}
