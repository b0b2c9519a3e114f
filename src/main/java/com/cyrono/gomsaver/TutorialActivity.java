/*
 * Runs a six-page swipe tutorial whose page records are shared by the pager adapter and a
 * page-change listener. Each page carries a progress value from 0 to 1. Scrolling and page
 * selection update these values, and their average drives the indicator bar. Only the last page
 * shows a start button, which marks the tutorial as seen. It then opens the main screen, unless
 * the activity was launched with the settings extra, in which case it just closes. On a normal
 * launch, a closable permission notice appears once creation finishes.
 */
package com.cyrono.gomsaver;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrono.gomsaver.app.PreferenceStore;
import com.cyrono.gomsaver.dialog.MessageDialog;
import com.cyrono.gomsaver.view.RectIndicator;

import java.util.ArrayList;

public class TutorialActivity extends AppCompatActivity {
	private RectIndicator indicator;
	private boolean fromSettings;

	private void openMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		overridePendingTransition(0, 0);
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		indicator = findViewById(R.id.rectview);
		final ArrayList<TutorialPage> pages = new ArrayList<>();
		pages.add(new TutorialPage(R.string.tutorial_1_title, R.string.tutorial_1_description, R.drawable.img_tutorial_1, false, 0.0f));
		pages.add(new TutorialPage(R.string.tutorial_2_title, R.string.tutorial_2_description, R.drawable.img_tutorial_2, false, 0.0f));
		pages.add(new TutorialPage(R.string.tutorial_3_title, R.string.tutorial_3_description, R.drawable.img_tutorial_3, false, 0.0f));
		pages.add(new TutorialPage(R.string.tutorial_4_title, R.string.tutorial_4_description, R.drawable.img_tutorial_4, false, 0.0f));
		pages.add(new TutorialPage(R.string.tutorial_5_title, R.string.tutorial_5_description, R.drawable.img_tutorial_5, false, 0.0f));
		// The last page starts at full progress and the listener never changes it, so on the first
		// page the bar already reads 1/6, rounded up to 0.17.
		pages.add(new TutorialPage(R.string.tutorial_6_title, R.string.tutorial_6_description, R.drawable.img_tutorial_6, true, 1.0f));
		ViewPager pager = findViewById(R.id.pager);
		if (pager != null) {
			PageAdapter adapter = new PageAdapter(pages);
			pager.setAdapter(adapter);
			final int lastIndex = pages.size() - 1;
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					// While resting on the last page, the pager reports its index with offset 0;
					// returning here keeps that page at 1.0 instead of overwriting it.
					if(lastIndex == position)
						return;
					// position is the page on the left of the swipe, and positionOffset is how far
					// it has moved toward the next one.
					pages.get(position).progress = positionOffset;

					// Average progress over the six pages, rounded up to two decimals
					float total = 0.0f;
					for (int i = 0; i < pages.size(); i++) {
						total += pages.get(i).progress;
					}
					// Example: halfway from index 2 to 3 gives 1+1+0.5+0+0+1 = 3.5, divided by 6
					// is 0.583, and ceil(58.3)/100 sets 0.59.
					total = total / 6.0f;

					indicator.setProgress((float) (Math.ceil((total * 100)) / 100.0f));
				}

				@Override
				public void onPageSelected(int position) {
					// Pages before the selection are filled and pages after it emptied. The
					// selected page keeps its scroll offset, and the last page is left out of the
					// loop.
					for (int i = 0; i < pages.size()-1; i++){
						if (i < position)  pages.get(i).progress = 1.0f;
						else if (i > position)  pages.get(i).progress = 0.0f;
					}
				}

				@Override public void onPageScrollStateChanged(int i) {}
			});
		}
		if (getIntent() != null) {
			// Read during onCreate because onPostCreate and the start button both depend on it.
			fromSettings = getIntent().getBooleanExtra("key.from.setting", false);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (!fromSettings) {
			// A notice restored after a rotation lost its close listener; the new one replaces it.
			DialogFragment restored = (DialogFragment) getSupportFragmentManager().findFragmentByTag("GDialogFragment_Tutorial_Permission");
			if (restored != null)
				restored.dismiss();
			final MessageDialog dialog = new MessageDialog();
			Bundle arg = new Bundle();
			arg.putInt("ARG_TITLE", R.string.permission_dialog_title);
			arg.putInt("ARG_MESSAGE", R.string.permission_dialog_first_run_desc);
			arg.putBoolean("ARG_CANCELABLE", true);
			arg.putBoolean("ARG_CANCELEBLE_OUTSIDE", true);
			arg.putInt("ARG_BUTTON_RIGHT_TEXT", R.string.general_string_close);

			dialog.setRightClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isFinishing())
						return;
					dialog.dismiss();
				}
			});
			dialog.setArguments(arg);
			// The tag is the one looked up above, so a restored copy can be found and dismissed.
			dialog.show(getSupportFragmentManager(), "GDialogFragment_Tutorial_Permission");
		}
	}

	class PageAdapter extends PagerAdapter {
		ArrayList<TutorialPage> pages;
		PageAdapter(ArrayList<TutorialPage> pages) { this.pages = pages; }

		@Override public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View)object); }
		@Override public int getCount() { return pages.size(); }
		/**
		 * The view is inflated unattached, added to the container by hand and returned as its own
		 * key. isViewFromObject matches that key by identity, and destroyItem removes it.
		 */
		@Override public Object instantiateItem(ViewGroup container, int position) {
			View v = LayoutInflater.from(container.getContext()).inflate(R.layout.tutorial_item, container, false);
			final TutorialPage page = pages.get(position);
			((TextView)v.findViewById(R.id.txt_title)).setText(page.titleRes);
			((TextView)v.findViewById(R.id.txt_desc)).setText(page.descriptionRes);
			((ImageView)v.findViewById(R.id.image)).setImageResource(page.imageRes);
			View startButton = v.findViewById(R.id.btn_start);
			if(page.showStartButton) {
				startButton.setVisibility(View.VISIBLE);
				startButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PreferenceStore.setShowTutorial(TutorialActivity.this, true);
						// From settings the tutorial just closes back to the caller; otherwise
						// openMainActivity starts the main screen.
						if (!fromSettings)
							openMainActivity();
						finish();
					}
				});
			} else {
				startButton.setVisibility(View.GONE);
			}
			container.addView(v);
			return v;
		}
		@Override public boolean isViewFromObject(View view, Object object) { return view == object; }
	}

	private class TutorialPage {
		int titleRes;
		int descriptionRes;
		int imageRes;
		boolean showStartButton;
		/**
		 * The page-change listener changes this value; the constructor value is only the starting
		 * fill.
		 */
		float progress;
		TutorialPage(int titleRes, int descriptionRes, int imageRes, boolean showStartButton, float progress) {
			this.titleRes = titleRes;
			this.descriptionRes = descriptionRes;
			this.imageRes = imageRes;
			this.showStartButton = showStartButton;
			this.progress = progress;
		}
	}
}
