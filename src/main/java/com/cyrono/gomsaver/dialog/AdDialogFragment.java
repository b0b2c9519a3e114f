/*
 * Shows a dialog whose body is an image that opens a promotion page, with up to two buttons.
 * Button labels arrive in the arguments as string resource IDs and are resolved in onCreate. The
 * click listeners come in through setters and are attached when the view is built. Tapping the
 * image calls openPromotionLink, which picks the page from the device language.
 */
package com.cyrono.gomsaver.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyrono.gomsaver.R;

import java.util.Locale;

public class AdDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Both cancel flags are set only here, so the dialog always dismisses on back and on outside
     * touches.
     */
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    private String leftButtonText;
    private String rightButtonText;
    private Button leftButton;
    private Button rightButton;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener rightClickListener;

    private FrameLayout contentLayout;
    private ImageView adImage;

    public AdDialogFragment() {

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
            if (args.containsKey("ARG_BUTTON_LEFT_TEXT")) {
                // The arguments hold resource IDs, not text; getString resolves them in the
                // current locale.
                leftButtonText = getString(args.getInt("ARG_BUTTON_LEFT_TEXT"));
            }
            if (args.containsKey("ARG_BUTTON_RIGHT_TEXT")) {
                rightButtonText = getString(args.getInt("ARG_BUTTON_RIGHT_TEXT"));
            }
        }

        setCancelable(cancelable);

        // Style 0 is STYLE_NORMAL; the look comes entirely from the app's dialog theme.
        setStyle(0, R.style.Style_DialogFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The dialog already exists once the view is being built, so the outside-touch flag is
        // applied here rather than in onCreate.
        getDialog().setCanceledOnTouchOutside(canceledOnTouchOutside);

        View view = inflater.inflate(R.layout.dialog_ad, container, false);

        //이미지 뷰 생성
        contentLayout = view.findViewById(R.id.contentLayout);
        // The image is built in code and added to the content frame at MATCH_PARENT, and
        // FIT_CENTER scales it without changing its aspect ratio.
        adImage = new ImageView(inflater.getContext());
        adImage.setImageResource(R.drawable.popup_gommix);
        adImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // openPromotionLink absorbs a missing browser itself; any other failure is printed
                // and leaves the dialog open.
                try {
                    openPromotionLink(inflater.getContext());
                } catch ( Exception e )  {
                    e.printStackTrace() ;
                }
            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        contentLayout.addView(adImage, params);

        leftButton = view.findViewById(R.id.btn_left);
        // Listeners are plain fields applied only here, so they must be set before onCreateView runs.
        if (leftClickListener != null) {
            leftButton.setOnClickListener(leftClickListener);
        }
        if (!TextUtils.isEmpty(leftButtonText)) {
            leftButton.setText(leftButtonText);
        } else {
            // Without a left label the left button is removed from the layout, leaving only the
            // right one.
            leftButton.setVisibility(View.GONE);
        }

        rightButton = view.findViewById(R.id.btn_right);
        if (rightClickListener != null) {
            rightButton.setOnClickListener(rightClickListener);
        }
        // The right button has no hide branch; without a label it keeps the text from the layout.
        if (!TextUtils.isEmpty(rightButtonText)) {
            rightButton.setText(rightButtonText);
        }

        return view;
    }

    //광고 페이지
    public static void openPromotionLink(Context ctx){

        try {
            // The language code of the default locale selects the page: ko and ja each have their
            // own, and any other language gets the English page.
            if(Locale.getDefault().getLanguage().equalsIgnoreCase("ko")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://promo.example/ko"));
                ctx.startActivity(intent);
            } else if(Locale.getDefault().getLanguage().equalsIgnoreCase("ja")){
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://promo.example/ja"));
                ctx.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://promo.example/en"));
                ctx.startActivity(intent);
            }
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
