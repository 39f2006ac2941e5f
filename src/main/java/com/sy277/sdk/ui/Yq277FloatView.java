/*
 * Builds a floating button view for a game Activity. It has a 48 dp icon pinned to the left edge
 * (game float) or the right edge (trial float), vertically centred, with a white 10 sp label drawn
 * over it. Building one sets the matching static flag, and click listeners set on the view go to
 * the icon only.
 */
package com.sy277.sdk.ui;

import android.app.Activity;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 游戏内悬浮按钮：铺满decor view的容器，只有其中的小按钮接收点击，
 * 容器本身不可点击，按钮以外的触摸交给游戏。
 */
public class Yq277FloatView extends FrameLayout {
    public static boolean isAddGameFloat = false;
    public static boolean isAddTrialFloat = false;

    private ImageView mFloatButton;

    public Yq277FloatView(Activity activity, AttributeSet attrs, boolean isGameFloat) {
        super(activity, attrs);
        // Converts 48 dp to pixels; at a density of 2.0 this is 96 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                activity.getResources().getDisplayMetrics());
        mFloatButton = new ImageView(activity);
        mFloatButton.setImageResource(activity.getResources().getIdentifier("yqsdk_float_icon", "drawable", activity.getPackageName()));
        // 游戏浮标在左侧，试玩浮标在右侧
        LayoutParams lp = new LayoutParams(size, size,
                (isGameFloat ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
        addView(mFloatButton, lp);
        // 占位图上的字：不可点击，触摸落到下面的按钮
        TextView word = new TextView(activity);
        word.setText(isGameFloat ? "用户中心" : "试玩");
        word.setTextColor(Color.WHITE);
        word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        word.setGravity(Gravity.CENTER);
        // Copying lp gives the label the icon's exact size and gravity. Because it is added
        // second, it is drawn on top of the icon.
        addView(word, new LayoutParams(lp));
        if (isGameFloat) {
            isAddGameFloat = true;
        } else {
            isAddTrialFloat = true;
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mFloatButton.setOnClickListener(l);
    }
}
