// Stand-in for KProgressHUD: a small progress dialog with a spinner and an optional label.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog: a spinner on a rounded box, with a label under it when one is set. The setters
 * return this HUD so they can be chained, and take effect when it is first shown.
 */
public class KProgressHUD {

    /**
     * How progress is drawn.
     */
    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context mContext;
    private Dialog mDialog;
    private String mLabel;
    private boolean mCancellable = true;
    private int mWindowColor = 0xB0000000;
    private float mDimAmount;

    private KProgressHUD(Context context) {
        mContext = context;
    }

    /**
     * A HUD shown over the given activity context.
     */
    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * Spinning is the one style there is.
     */
    public KProgressHUD setStyle(Style style) {
        // The style is ignored in this stub, while KProgressHUD itself draws whichever style it is
        // given.
        return this;
    }

    /**
     * The text under the spinner; null shows none.
     */
    public KProgressHUD setLabel(String label) {
        mLabel = label;
        return this;
    }

    /**
     * Whether the back key closes the HUD.
     */
    public KProgressHUD setCancellable(boolean cancellable) {
        mCancellable = cancellable;
        return this;
    }

    /**
     * The spinner turns at the platform's pace, which is speed 1, the one the app asks for.
     */
    public KProgressHUD setAnimationSpeed(int speed) {
        // The speed is ignored in this stub, unlike KProgressHUD, where it sets how fast the
        // spinner turns.
        return this;
    }

    /**
     * The colour (with alpha) of the box behind spinner and label.
     */
    public KProgressHUD setWindowColor(int color) {
        mWindowColor = color;
        return this;
    }

    /**
     * How much the screen behind is darkened, 0 (not) to 1 (black).
     */
    public KProgressHUD setDimAmount(float dimAmount) {
        mDimAmount = dimAmount;
        return this;
    }

    /**
     * Shows the HUD.
     */
    public KProgressHUD show() {
        if (mDialog == null) {
            mDialog = buildDialog();
        }
        mDialog.show();
        return this;
    }

    /**
     * Closes the HUD if it is shown.
     */
    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private Dialog buildDialog() {
        int padding = Math.round(20 * mContext.getResources().getDisplayMetrics().density);
        GradientDrawable background = new GradientDrawable();
        background.setColor(mWindowColor);
        background.setCornerRadius(padding / 2f);

        LinearLayout box = new LinearLayout(mContext);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(padding, padding, padding, padding);
        box.setBackground(background);
        box.addView(new ProgressBar(mContext));
        if (mLabel != null) {
            TextView label = new TextView(mContext);
            label.setText(mLabel);
            label.setTextColor(Color.WHITE);
            label.setGravity(Gravity.CENTER);
            label.setPadding(0, padding / 2, 0, 0);
            box.addView(label);
        }

        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(mCancellable);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(mDimAmount);
        return dialog;
    }
}
