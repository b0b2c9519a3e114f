/*
 * Lets the user pick a count from a fixed list in a NumberPicker dialog: 1 to 10 when fileType is
 * 0, or 100 to 500 in steps of 100 when fileType is 1. The title resource, the preselected count
 * and fileType come from the arguments in onCreate. The picker is filled in onCreateView, and the
 * caller reads the choice back through getSelectedCount. The picker stores only an index, so both
 * directions map between index and label through the same arrays.
 */
package com.cyrono.gomsaver.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cyrono.gomsaver.R;

import java.lang.reflect.Field;

public class FileCountDialog extends androidx.fragment.app.DialogFragment {
    public static String oneTouchCountKey = "NumberPickerDialogFragment_OneTouchCount";
    public static String oneTouchCountImageKey = "NumberPickerDialogFragment_OneTouchCountImage";

    /**
     * Labels shown in the picker; the position of a label is its picker value, and its text is
     * parsed back into the count.
     */
    private String[] countValues = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
    private String[] imageCountValues = {"100", "200", "300", "400", "500"};
    private String title;
    private TextView titleView;
    private Button leftButton;
    private Button rightButton;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;
    private NumberPicker numberPicker;
    private int selectedValue;
    private int fileType;

    public FileCountDialog(){

    }

    /**
     * Recolors the divider around the selected row by writing a private NumberPicker field through
     * reflection. If no field has that name, the loop ends and nothing changes.
     */
    private void applySelectionDividerColor(NumberPicker np, int color) {
        Field[] fields = NumberPicker.class.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals("mSelectionDivider")) {
                field.setAccessible(true);
                try {
                    // A ColorDrawable in the given color replaces the platform divider drawable.
                    field.set(np, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
    /**
     * Maps the picker index back to its label, so index 3 with fileType 1 gives 400. Any other
     * fileType gives -1. Call this only after onCreateView has assigned numberPicker. The context argument
     * is not used.
     */
    public int getSelectedCount(Context context) {

        int count = -1;
        if (fileType == 0) {
            count = Integer.valueOf(countValues[numberPicker.getValue()]);
        } else if(fileType == 1) {
            count = Integer.valueOf(imageCountValues[numberPicker.getValue()]);
        }
        return count;
    }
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
            // These keys are read without a containsKey check, and a missing int reads as 0, so
            // fileType falls back to the 1 to 10 list.
            title = getString(args.getInt("ARG_TITLE"));
            selectedValue = args.getInt("ARG_SELECTED_VALUE");
            fileType = args.getInt("ARG_FILE_TYPE");
        }

        setCancelable(true);


        setStyle(0, R.style.Style_DialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back can still dismiss the dialog because onCreate set it cancelable, but touches
        // outside it cannot.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.number_picker_dialog_fragment_container, container, false);

        titleView = view.findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        leftButton = view.findViewById(R.id.btn_left);
        if (leftClickListener != null) {
            leftButton.setOnClickListener(leftClickListener);
        }

        rightButton = view.findViewById(R.id.btn_right);
        if (rightClickListener != null) {
            rightButton.setOnClickListener(rightClickListener);
        }

        numberPicker = view.findViewById(R.id.number_picker);
        // With wrapping off, the wheel stops at the first and last label instead of cycling.
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setMinValue(0);

        // Any other fileType leaves the picker without labels, and getSelectedCount then returns
        // -1.
        if(fileType == 0){
            // Max is the last index, so every picker value has a label in the displayed array.
            numberPicker.setMaxValue(countValues.length-1);
            numberPicker.setDisplayedValues(countValues);
            // Finds the index whose label equals selectedValue, so 300 with fileType 1 gives index
            // 2. With no match the picker stays at index 0.
            for(int i=0; i< countValues.length; i++) {
                if (TextUtils.equals(countValues[i], String.valueOf(selectedValue))){
                    numberPicker.setValue(i);
                }
            }
        } else if (fileType == 1){
            numberPicker.setMaxValue(imageCountValues.length-1);
            numberPicker.setDisplayedValues(imageCountValues);
            for(int i=0; i< imageCountValues.length; i++) {
                if (TextUtils.equals(imageCountValues[i], String.valueOf(selectedValue))){
                    numberPicker.setValue(i);
                }
            }
        }

        // The divider color is applied last, after the picker's range and labels are set.
        applySelectionDividerColor(numberPicker, ContextCompat.getColor(inflater.getContext(), R.color.arapawa_100_1d4b62));

        return view;
    }


}
