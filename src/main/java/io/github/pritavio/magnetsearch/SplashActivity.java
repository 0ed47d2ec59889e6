/*
 * Start screen that decides whether to show a splash ad before opening NewMainActivity. Text
 * shared through the system's process-text action is captured first so it can be forwarded as a
 * search query. The ad is shown only when Pro is not active, the build is not the Google Play one,
 * and the menu configuration enables it. Otherwise, and also when the ad ends or none is
 * available, openMain starts the main screen and finishes this one.
 */
package io.github.pritavio.magnetsearch;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.analytics.tracking.EventTracker;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import io.github.pritavio.magnetsearch.model.QQAdModel;
import io.github.pritavio.magnetsearch.utils.AppUtils;
import io.github.pritavio.magnetsearch.utils.MenuConfig;
import io.github.pritavio.magnetsearchpro.R;
import io.github.pritavio.pay.PaySDK;

public class SplashActivity extends AppCompatActivity {

    QQAdModel adModel;
    private String simpleName = SplashActivity.class.getSimpleName();
    String searchText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The result is discarded; the call obtains the payment SDK instance with this context
        // before anything else uses it.
        PaySDK.getInstance(this);
        // ACTION_PROCESS_TEXT exists only from API 23, so on older devices searchText stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent  = getIntent();
            if (intent != null && Intent.ACTION_PROCESS_TEXT.equals(intent.getAction())) {
                CharSequence query = intent.getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
                if (query != null) {
                    searchText = query.toString();
                }
            }
        }
        if (!AppUtils.isProActive(this) && !AppUtils.isGooglePlayBuild() && MenuConfig.isUseOpenScreenAd()) {
            adModel = new QQAdModel(this, false);
            ViewGroup adContainer = findViewById(R.id.adContainer);
            adModel.showOpenScreenAd(this, adContainer, new SplashADListener(){
                @Override
                public void onADDismissed() {
                    // Only a dismissed ad passes true as showProDialog; the no-ad path and the
                    // no-ad-shown path both pass false.
                    openMain(true);
                    EventTracker.onEvent(SplashActivity.this, "CloseAD");
                }

                @Override
                public void onNoAD(AdError adError) {
                    openMain(false);
                    EventTracker.onEvent(SplashActivity.this, "NoAd");
                }

                @Override
                public void onADPresent() {

                }

                @Override
                public void onADClicked() {
                    EventTracker.onEvent(SplashActivity.this, "ClickAD");
                }

                @Override
                public void onADTick(long l) {

                }

                @Override
                public void onADExposure() {

                }


            });
        }
        else {
            openMain(false);
        }
    }

    private void openMain(boolean isFromAd) {
        Intent mainIntent = new Intent(this, NewMainActivity.class);
        mainIntent.putExtra("searchText", searchText);
        mainIntent.putExtra("showProDialog", isFromAd);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back and home keys, so the user cannot leave while the
        // splash or ad is on screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
