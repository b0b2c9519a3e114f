/*
 * Shows a single-choice dialog whose title resource, pre-checked index and option labels come from
 * the fragment arguments read in onCreate; onCreateView then adds one radio button per label.
 * Button listeners are attached only inside onCreateView, so callers must set them before the view
 * is created. Each radio id equals its array index, so the checked id maps straight back to a
 * position in the labels, and getSelectedText reads the chosen label while the view exists.
 */
package com.cyrono.gomsaver.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.util.AppUtils;

public class RadioButtonDialogFragment extends DialogFragment {

    /**
     * Tag strings for callers; none of them is read inside this class.
     */
    public static String TAG_VIDEO_QUALITY = "RadioButtonDialogFragment_VideoQuality";
    public static String TAG_IMAGE_QUALITY = "RadioButtonDialogFragment_ImageQuality";
    public static String TAG_SORT_BY = "RadioButtonDialogFragment_SortBy";
    public static String TAG_NOTIFICATION = "RadioButtonDialogFragment_Notification";

    private TextView titleView;
    private RadioGroup radioGroup;

    private String title;
    private int selectedValue;
    private String[] displayedValues;

    private Button leftButton;
    private View.OnClickListener leftListener;
    private Button rightButton;
    private View.OnClickListener rightListener;

    /**
     * Only valid after onCreateView and while some button is checked, since it resolves the
     * checked id back to its view to read the label.
     */
    public String getSelectedText() {
        return ((RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())).getText().toString();
    }

    public void setLeftClickListener(View.OnClickListener listener) {
        leftListener = listener;
    }

    public void setRightClickListener(View.OnClickListener listener) {
        rightListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // ARG_TITLE holds a string resource id resolved here once. Without arguments the
            // fields keep their defaults, and displayedValues stays null.
            title = getString(bundle.getInt("ARG_TITLE"));
            selectedValue = bundle.getInt("ARG_SELECTED_VALUE");
            displayedValues = bundle.getStringArray("ARG_DISPLAYED_VALUES");
        }

        setCancelable(true);
        setStyle(0, R.style.Style_DialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog stays cancelable by the back key (setCancelable above), but a touch outside
        // it no longer closes it.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.radio_button_dialog_fragment_container, container, false);

        titleView = view.findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        leftButton = view.findViewById(R.id.btn_left);
        if (leftListener != null) {
            leftButton.setOnClickListener(leftListener);
        }
        rightButton = view.findViewById(R.id.btn_right);
        if (rightListener != null) {
            rightButton.setOnClickListener(rightListener);
        }

        radioGroup = view.findViewById(R.id.radiogroup);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        // One LayoutParams instance with a 20dp bottom margin, converted to pixels, is shared by
        // every button added below.
        layoutParams.bottomMargin = (int) AppUtils.dpToPixels(getContext(), 20);

        // Requires ARG_DISPLAYED_VALUES to have been supplied, since the loop reads its length
        // directly.
        for (int i = 0; i < displayedValues.length; i++) {
            RadioButton radioButton = new RadioButton(inflater.getContext());
            radioButton.setLayoutParams(layoutParams);
            radioButton.setPadding((int) AppUtils.dpToPixels(getContext(), 12), 0, 0, 0);
            radioButton.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white_70_ffffff));
            radioButton.setTextSize(16);
            radioButton.setBackground(null);
            radioButton.setButtonDrawable(ContextCompat.getDrawable(inflater.getContext(), R.drawable.drawable_radio_btn));
            radioButton.setText(displayedValues[i]);
            // The id is the index, so values {"Low","High"} with selectedValue 1 check the second
            // button, id 1; a selectedValue outside the range leaves nothing checked.
            radioButton.setId(i);
            radioButton.setChecked(selectedValue == i);

            radioGroup.addView(radioButton);
        }

        return view;
    }
}
