/*
 * Asks the user to rate the app. Confirming opens the store page and turns the prompt off through
 * PreferenceStore, while "later" or cancelling the dialog postpones it. The fragment is its own
 * click listener for both buttons and dismisses itself after any click.
 */
package com.cyrono.gomsaver.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.cyrono.gomsaver.R;
import com.cyrono.gomsaver.app.GApplication;
import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.util.AppUtils;

public class RateDialogFragment extends DialogFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.Style_DialogFragment);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back press or outside touch also postpones. DialogFragment.dismiss() in onClick does not
        // call onCancel, so each path records one preference change.
        super.onCancel(dialog);
        PreferenceStore.postponeRateThisApp(GApplication.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dialog_rate_confirm: //rate
                AppUtils.openAppOnStore(getActivity());
                PreferenceStore.disableRateThisApp(GApplication.getInstance());
                break;
            case R.id.btn_dialog_rate_later: //remind later
                PreferenceStore.postponeRateThisApp(GApplication.getInstance());
                break;
            default:
                break;
        }

        // Runs for every click, including ids not matched above, so the dialog always closes after
        // a tap.
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout attributes from XML are not applied and
        // the dialog window decides its size.
        View view = inflater.inflate(R.layout.rate_dialog_fragment_container, null);
        view.findViewById(R.id.btn_dialog_rate_later).setOnClickListener(this);
        view.findViewById(R.id.btn_dialog_rate_confirm).setOnClickListener(this);
        return view;
    }
}
