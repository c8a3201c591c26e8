/*
 * Intro screen: loads a drawable chosen by the name AppConfig gives for "IntroImg", applies a
 * bundled font to the texts and button, hides the system bars, and on the button's click closes
 * itself and opens AiongActivity.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.calletro.arcsurfvpn.free.R;

public class IntroActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        String packageName = getResources().getResourcePackageName(R.string.app_name);
        // getIdentifier returns 0 when no drawable has that name, and setBackgroundResource(0)
        // then leaves the icon without a background rather than failing.
        int drawable = getResources().getIdentifier(AppConfig.getResourceName(this, "IntroImg"), "drawable", packageName);

        ImageView appIntroIcon = findViewById(R.id.appIntroIcon);
        appIntroIcon.setBackgroundResource(drawable);

        Button button = findViewById(R.id.startNowButton);
        Typeface typeface =  Typeface.createFromAsset(this.getApplication().getAssets(), "fonts/Ubuntu-Regular.ttf");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onBackPressed finishes this screen first, so backing out of AiongActivity does
                // not return to the intro.
                onBackPressed();
                startAiongActivity();
            }
        });

        ((TextView)findViewById(R.id.introAppDesc)).setTypeface(typeface);
        ((TextView)findViewById(R.id.introSignup)).setTypeface(typeface);

        button.setTypeface(typeface);
        // toUpperCase uses the device's default locale for the case mapping.
        button.setText(getString(R.string.start_now).toUpperCase());
        // immersive fullscreen, navigation hidden
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void startAiongActivity() {
        Intent intent = new Intent(this.getApplication(), AiongActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        Log.d(IntroActivity.class.getSimpleName(), "IntroActivity onStop");
        super.onPause();
    }
}
