/*
 * Saves a screenshot. It draws a view into an ARGB_8888 bitmap at the view's current size and
 * writes it as a timestamped PNG into the public Pictures directory. It then shows a toast on the
 * constructor's activity and runs finisher, whether or not the save worked. All of this is posted
 * to the UI thread of the activity passed to takeScreenshot.
 */
package com.sy277.sdk.screenshots;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.sy277.sdk.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截图：把 View 画到 Bitmap，存为 PNG 到相册（Pictures）目录，提示用户后执行 finisher
 */
public class GlobalScreenShot {
    private Activity mActivity;

    public GlobalScreenShot(Activity activity) {
        mActivity = activity;
    }

    public void takeScreenshot(final Activity activity, final View view, final Runnable finisher,
                               boolean statusBarVisible, boolean navBarVisible) {
        // JS 调用不在主线程，画 View 和 Toast 都要回到主线程
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // createBitmap throws if the width or height is 0, for example when the view has
                // not been laid out.
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                dir.mkdirs();
                File file = new File(dir, "Screenshot_" + System.currentTimeMillis() + ".png");
                // try-with-resources closes the stream even when compress or the write fails.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    Toast.makeText(mActivity, "截图已保存到相册：" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                    L.e("takeScreenshot: " + e.getMessage());
                    Toast.makeText(mActivity, "截图保存失败", Toast.LENGTH_SHORT).show();
                }
                // Frees the pixel memory once the PNG is written; the bitmap cannot be used after
                // this.
                bitmap.recycle();
                // finisher runs after either toast, on the UI thread.
                finisher.run();
            }
        });
    }
}
