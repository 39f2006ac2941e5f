/*
 * Splash screen that fades in an image for two seconds, then initializes the game SDK. Once
 * initialization succeeds, it opens the game activity and closes itself. Layout and view ids are
 * looked up by name at runtime.
 */
package com.ralnorio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.game.sdk.TTWSDKManager;
import com.game.sdk.domain.OnInitListener;

public class M7723SplashActivity extends Activity {

	/**
	 * Falls back to the first child of the splash layout when no view has the image id; that child
	 * must be an ImageView.
	 */
	private void appendAnimation() {
		AlphaAnimation alphaAnimation= new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setRepeatCount(0);
		// Opacity goes from 0 to 1 over 2000 ms and plays once.
		alphaAnimation.setDuration(2000);

		int splash_img = getResources().getIdentifier("u8_splash_img", "id", this.getPackageName());
		ImageView imageView = (ImageView) findViewById(splash_img);

		if(imageView == null) {
			int splash_layout = getResources().getIdentifier("u8_splash_layout","id", getPackageName());
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(splash_layout);
			imageView = (ImageView)relativeLayout.getChildAt(0);
		}

		imageView.setAnimation(alphaAnimation);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// SDK initialization starts only after the fade ends; on initError nothing happens
				// and the splash stays on screen.
				TTWSDKManager.getInstance(M7723SplashActivity.this, new OnInitListener(){
					@Override
					public void initError() {
					}
					@Override
					public void initSuccess() {
						startGameActivity();
					}
				});
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * 启动Activity
	 */
	private void startGameActivity() {
		// 获取游戏的Activity
		Class<?> game = null;
		try {
			// The activity class is resolved from this name string; if it cannot be found, the
			// exception is printed and the splash stays open.
			game = Class.forName("{U8SDK_Game_Activity}");
			// 创建Intent
			Intent intent = new Intent(this, game);
			// 跳转
			startActivity(intent);
			// finish removes the splash so that Back does not return to it.
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int u8_splash = getResources().getIdentifier("u8_splash", "layout", getPackageName());
		Resources superRes = super.getResources();
		Configuration config = new Configuration();
		config.setToDefaults();
		// Applying a default Configuration resets settings such as font scale before the layout is
		// inflated, so the splash is drawn with default values.
		superRes.updateConfiguration(config,superRes.getDisplayMetrics());
		setContentView(u8_splash);
		appendAnimation();
	}
}
