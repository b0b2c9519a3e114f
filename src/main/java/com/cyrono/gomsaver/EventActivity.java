/*
 * Shows a screen whose reward text comes from an HTML string resource, with two buttons that open
 * MediaListActivity and a close icon. Every click ends this activity, after starting the list
 * screen if one was chosen.
 */
package com.cyrono.gomsaver;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class EventActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        findViewById(R.id.btn_video_list).setOnClickListener(this);
        findViewById(R.id.btn_image_list).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);
        TextView rewardContentsText = findViewById(R.id.tv_reward_contents);
        // Html.fromHtml turns the markup in the resource into styled text, so tags are not shown
        // literally.
        rewardContentsText.setText(Html.fromHtml(getString(R.string.message_reward_contents)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()){
            case R.id.btn_video_list:
                intent = new Intent(this, MediaListActivity.class);
                // The video button sends media type 0 and the image button sends 1.
                intent.putExtra("key.media.type", 0);
                startActivity(intent);
                break;
            case R.id.btn_image_list:
                intent = new Intent(this, MediaListActivity.class);
                intent.putExtra("key.media.type", 1);
                startActivity(intent);
                break;
            // Close falls through to default, so it starts nothing and only finishes.
            case R.id.iv_close:
            default:
                break;
        }
        // Runs after every click, so this screen is not left on the back stack under the list
        // screen.
        finish();
    }
}
