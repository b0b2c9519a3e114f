/*
 * Lets the user pick an output resolution from tiers stored as JSON in PreferenceStore,
 * pre-checking the stored current choice. onCreate reads only the title; onCreateView loads both
 * preferences, decodes the tiers with Gson and fills the radio group with a header per tier. Tiers
 * below level 4 add up to three size buttons (largest, middle, smallest), and level 4 adds AUTO
 * and MAINTAIN buttons. The chosen button's text is read back through getSelectedText, and the
 * button listeners must be set before the view is created.
 */
package com.cyrono.gomsaver.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.cyrono.encodinglibrary.resolution.ResolutionTier;
import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.util.AppUtils;
import com.google.gson.Gson;

public class ResolutionDialogFragment extends DialogFragment {
    public static String TAG = "ResolutionDialogFragment";

    private TextView titleView;
    private RadioGroup radioGroup;

    private String title;
    private String selectedResolution;
    private String resolutionsJson;

    private Button leftButton;
    private View.OnClickListener leftListener;
    private Button rightButton;
    private View.OnClickListener rightListener;

    /**
     * Returns the displayed text, so for the level-4 buttons it yields the localized label rather
     * than the "AUTO" or "MAINTAIN" values compared below.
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
            // Only the title comes from arguments; the options and the current choice are read
            // from preferences when the view is built.
            title = getString(bundle.getInt("ARG_TITLE"));
        }

        setCancelable(true);
        // Style 0 is STYLE_NORMAL, so the dialog keeps its frame and takes its look from the given
        // theme.
        setStyle(0, R.style.Style_DialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.resolution_dialog_fragment_container, container, false);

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

        // Read on every view creation, so reopening the dialog reflects the stored values at that
        // moment.
        selectedResolution = PreferenceStore.getValueResolution(inflater.getContext());
        resolutionsJson = PreferenceStore.getAvailableResolution(inflater.getContext());
        // The stored JSON must decode to an array, because the loop below reads list.length
        // without a check.
        ResolutionTier[] list = new Gson().fromJson(resolutionsJson, ResolutionTier[].class);

        radioGroup = view.findViewById(R.id.radiogroup);

        RadioGroup.LayoutParams layoutParams = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.bottomMargin = (int) AppUtils.dpToPixels(getContext(), 20);

        for (int i=0; i <list.length; i++) {
            ResolutionTier resolutionTier = list[i];

            // A non-selectable header TextView goes into the RadioGroup itself, so it counts in
            // getChildCount but never becomes the checked id.
            TextView textView = new TextView(inflater.getContext());
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white_50_ffffff));
            textView.setTextSize(13);
            // Every tier level must be between 1 and 4, since any other level gives -1 from
            // getLabelResId, which is not a string resource.
            textView.setText(getString(getLabelResId(resolutionTier.level)));
            radioGroup.addView(textView);

            // level 4 is the "etc" group with the AUTO / MAINTAIN choices
            if(resolutionTier.level != 4) {
                // Each size slot is optional; a null slot simply adds no button, so a tier can
                // show only its header.
                if(resolutionTier.largest != null) {
                    RadioButton radioButton = new RadioButton(inflater.getContext());
                    radioButton.setLayoutParams(layoutParams);
                    radioButton.setPadding((int) AppUtils.dpToPixels(getContext(), 12), 0, 0, 0);
                    radioButton.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white_70_ffffff));
                    radioButton.setTextSize(16);
                    radioButton.setBackground(null);
                    radioButton.setButtonDrawable(ContextCompat.getDrawable(inflater.getContext(), R.drawable.drawable_radio_btn));
                    radioButton.setText(resolutionTier.largest.toString());
                    // Ids encode position: the tier at index 2 gets 21, 22 and 23 for its largest,
                    // middle and smallest sizes.
                    radioButton.setId(10 * i + 1);
                    radioButton.setEnabled(true);
                    // The match uses the size's string form, so the stored resolution must be
                    // saved with that same text to be pre-checked.
                    radioButton.setChecked(TextUtils.equals(selectedResolution, resolutionTier.largest.toString()));
                    radioGroup.addView(radioButton);
                }

                if(resolutionTier.middle != null) {
                    RadioButton radioButton = new RadioButton(inflater.getContext());
                    radioButton.setLayoutParams(layoutParams);
                    radioButton.setPadding((int) AppUtils.dpToPixels(getContext(), 12), 0, 0, 0);
                    radioButton.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white_70_ffffff));
                    radioButton.setTextSize(16);
                    radioButton.setBackground(null);
                    radioButton.setButtonDrawable(ContextCompat.getDrawable(inflater.getContext(), R.drawable.drawable_radio_btn));
                    radioButton.setText(resolutionTier.middle.toString());
                    radioButton.setId(10 * i + 2);
                    radioButton.setEnabled(true);
                    radioButton.setChecked(TextUtils.equals(selectedResolution, resolutionTier.middle.toString()));
                    radioGroup.addView(radioButton);
                }

                if(resolutionTier.smallest != null) {
                    RadioButton radioButton = new RadioButton(inflater.getContext());
                    radioButton.setLayoutParams(layoutParams);
                    radioButton.setPadding((int) AppUtils.dpToPixels(getContext(), 12), 0, 0, 0);
                    radioButton.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white_70_ffffff));
                    radioButton.setTextSize(16);
                    radioButton.setBackground(null);
                    radioButton.setButtonDrawable(ContextCompat.getDrawable(inflater.getContext(), R.drawable.drawable_radio_btn));
                    radioButton.setText(resolutionTier.smallest.toString());
                    radioButton.setId(10 * i + 3);
                    radioButton.setEnabled(true);
                    radioButton.setChecked(TextUtils.equals(selectedResolution, resolutionTier.smallest.toString()));
                    radioGroup.addView(radioButton);
                }
            }
            else {
                RadioButton radioButton = new RadioButton(inflater.getContext());
                radioButton.setLayoutParams(layoutParams);
                radioButton.setPadding((int) AppUtils.dpToPixels(getContext(), 12), 0, 0, 0);
                radioButton.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white_70_ffffff));
                radioButton.setTextSize(16);
                radioButton.setBackground(null);
                radioButton.setButtonDrawable(ContextCompat.getDrawable(inflater.getContext(), R.drawable.drawable_radio_btn));
                radioButton.setText(getString(R.string.string_resolution_etc_auto));
                // The level-4 ids use a different scheme: at index 3 they become 401 for AUTO and
                // 402 for MAINTAIN.
                radioButton.setId(100 * (i + 1) + 1);
                radioButton.setEnabled(true);
                // Compared against the fixed values "AUTO" and "MAINTAIN", independent of the
                // localized label shown.
                radioButton.setChecked(TextUtils.equals(selectedResolution, "AUTO"));
                radioGroup.addView(radioButton);

                RadioButton radioButton2 = new RadioButton(inflater.getContext());
                radioButton2.setLayoutParams(layoutParams);
                radioButton2.setPadding((int) AppUtils.dpToPixels(getContext(), 12), 0, 0, 0);
                radioButton2.setTextColor(ContextCompat.getColor(inflater.getContext(), R.color.white_70_ffffff));
                radioButton2.setTextSize(16);
                radioButton2.setBackground(null);
                radioButton2.setButtonDrawable(ContextCompat.getDrawable(inflater.getContext(), R.drawable.drawable_radio_btn));
                radioButton2.setText(getString(R.string.string_resolution_etc_maintain));
                radioButton2.setId(100 * (i + 1) + 2);
                radioButton2.setEnabled(true);
                radioButton2.setChecked(TextUtils.equals(selectedResolution, "MAINTAIN"));
                radioGroup.addView(radioButton2);
            }
        }

        // The count includes header TextViews. A list holding only the level-4 tier gives a header
        // plus two buttons, which is 3, so the scroll view is switched to wrap its content instead
        // of its layout height.
        if(radioGroup.getChildCount() <= 3) {
            ScrollView scrollView = view.findViewById(R.id.scrollView);
            LinearLayout.LayoutParams scrollViewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            scrollView.setLayoutParams(scrollViewLayoutParams);
        }

        return view;
    }

    /**
     * Maps a tier level to its section header string: 1 to 16:9, 2 to 4:3, 3 to 1:1 and 4 to the
     * etc group.
     */
    public int getLabelResId(int level) {
        if(level == 1) {
            return R.string.string_resolution_ratio_16_to_9;
        }
        else if(level == 2) {
            return R.string.string_resolution_ratio_4_to_3;
        }
        else if(level == 3) {
            return R.string.string_resolution_ratio_1_to_1;
        }
        else if(level == 4) {
            return R.string.string_resolution_etc;
        }
        else {
            return -1;
        }
    }
}
