/*
 * Builds a configurable message dialog with a title, a message, an optional sub-message, one or
 * two buttons and an optional checkbox, all chosen through arguments read once in onCreate.
 * onCreateView applies the stored text and flags to the inflated layout and attaches the listeners
 * the caller set. A listener can then read the checkbox through isCheckBoxChecked. Text arguments
 * are string resource IDs, except ARG_MESSAGE_FORMAT, which carries ready text.
 */
package com.cyrono.gomsaver.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.cyrono.gomsaver.R;

public class MessageDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Both cancel flags come from getBoolean. When the key or the whole arguments bundle is
     * missing they stay false, and the dialog cannot be dismissed by back or by an outside touch.
     */
    private boolean cancelable;
    private boolean canceledOnTouchOutside;
    private boolean showCheckBox;
    private String title;
    private String message;
    private String subMessage;
    private String leftButtonText;
    private String rightButtonText;
    private TextView titleView;
    private TextView messageView;
    private TextView subMessageView;
    private Button leftButton;
    private Button rightButton;
    private CheckBox checkBox;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;

    public MessageDialog() {

    }

    /**
     * Returns false until onCreateView has assigned checkBox, and also when the layout has no checkbox.
     */
    public boolean isCheckBoxChecked() {
        return checkBox != null ? checkBox.isChecked() : false;
    }

    /**
     * Listeners are plain fields used only in onCreateView, so they must be set before that runs.
     */
    public void setLeftClickListener(View.OnClickListener listener) {
        this.leftClickListener = listener;
    }

    public void setRightClickListener(View.OnClickListener listener) {
        this.rightClickListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // ARG_TITLE has no containsKey check. When it is absent, getInt yields 0 and getString
            // receives 0.
            title = getString(args.getInt("ARG_TITLE"));
            if (args.containsKey("ARG_MESSAGE")) {
                message = getString(args.getInt("ARG_MESSAGE"));
            }
            // This key is read after ARG_MESSAGE, so ready text wins when both keys are present.
            if (args.containsKey("ARG_MESSAGE_FORMAT")) {
                message = args.getString("ARG_MESSAGE_FORMAT");
            }
            if (args.containsKey("ARG_MESSAGE_SUB")) {
                subMessage = getString(args.getInt("ARG_MESSAGE_SUB"));
            }
            cancelable = args.getBoolean("ARG_CANCELABLE");
            canceledOnTouchOutside = args.getBoolean("ARG_CANCELEBLE_OUTSIDE");
            // A missing ARG_ADD_CHECK_BOX reads as false, so the checkbox is hidden by default.
            showCheckBox = args.getBoolean("ARG_ADD_CHECK_BOX");
            if (args.containsKey("ARG_BUTTON_LEFT_TEXT")) {
                leftButtonText = getString(args.getInt("ARG_BUTTON_LEFT_TEXT"));
            }
            if (args.containsKey("ARG_BUTTON_RIGHT_TEXT")) {
                rightButtonText = getString(args.getInt("ARG_BUTTON_RIGHT_TEXT"));
            }
        }

        setCancelable(cancelable);

        setStyle(0, R.style.Style_DialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outside-touch flag needs the Dialog, which exists once the view is being built;
        // setCancelable was already applied in onCreate.
        getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);

        View view = inflater.inflate(R.layout.dialog_fragment_container, container, false);

        titleView = view.findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        messageView = view.findViewById(R.id.tv_message);
        // When the text is empty or missing, the view keeps whatever the layout defines.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        subMessageView = view.findViewById(R.id.tv_message_sub);
        if (!TextUtils.isEmpty(subMessage)) {
            subMessageView.setText(subMessage);
            // The sub-message view is made visible only when there is text for it.
            subMessageView.setVisibility(View.VISIBLE);
        }

        leftButton = view.findViewById(R.id.btn_left);
        if (leftClickListener != null) {
            leftButton.setOnClickListener(leftClickListener);
        }
        if (!TextUtils.isEmpty(leftButtonText)) {
            leftButton.setText(leftButtonText);
        } else {
            // A left button without a label is removed, giving a one-button dialog.
            leftButton.setVisibility(View.GONE);
        }

        rightButton = view.findViewById(R.id.btn_right);
        if (rightClickListener != null) {
            rightButton.setOnClickListener(rightClickListener);
        }
        // The right button is never hidden; without a label it keeps its layout text.
        if (!TextUtils.isEmpty(rightButtonText)) {
            rightButton.setText(rightButtonText);
        }

        checkBox = view.findViewById(R.id.checkbox);
        // The null check lets a layout without a checkbox view still inflate and run.
        if (checkBox != null) {
            checkBox.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        }

        return view;
    }

}
