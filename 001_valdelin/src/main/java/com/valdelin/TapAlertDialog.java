/*
 * Builds, lazily and once, a dialog with a title, an HTML body in a WebView and one bottom button
 * that dismisses it. getDialog caches the Dialog, so repeated calls return the same instance with
 * the texts given at construction. RelativeLayout rules pin the title to the top and the button to
 * the bottom, and stretch the web view between them by referencing their view ids.
 */
package com.valdelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TapAlertDialog {
    private final Activity mActivity;
    /**
     * Screen density read once at construction; dpToPixel relies on it.
     */
    private final float mDensity;
    private final String mButtonText;
    private final String mTitleText;
    private final String mBodyHtml;
    private Dialog mDialog;

    public TapAlertDialog(Activity activity, String title, String bodyHtml, String buttonText) {
        mActivity = activity;
        mDensity = mActivity.getResources().getDisplayMetrics().density;

        mTitleText = title;
        mBodyHtml = bodyHtml;
        mButtonText = buttonText;
    }

    public Dialog getDialog() {
        if(mDialog == null) {
            mDialog = new Dialog(mActivity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setOwnerActivity(mActivity);

            // create the main layout
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            RelativeLayout layout = new RelativeLayout(mActivity);
            layout.setLayoutParams(lp);

            // title text
            TextView titleView = new TextView(mActivity);
            // The ids 1, 2 and 3 only let the RelativeLayout rules refer to sibling views, so they
            // need to be unique within this layout only.
            titleView.setId(1);
            titleView.setText(mTitleText);
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dpToPixel(10), 0, dpToPixel(10));
            layout.addView(titleView, lp);

            // button
            Button button = new Button(mActivity);
            button.setId(2);
            button.setBackgroundResource(android.R.drawable.btn_default);
            button.setFocusable(true);
            button.setClickable(true);
            button.setTextAppearance(mActivity, android.R.style.TextAppearance_Small_Inverse);
            // The colour is set after the text appearance so it overrides the appearance's inverse
            // colour.
            button.setTextColor(mActivity.getResources().getColor(android.R.color.primary_text_light));
            button.setGravity(Gravity.CENTER);
            button.setText(mButtonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.setMargins(dpToPixel(50), dpToPixel(10), dpToPixel(50), dpToPixel(10));
            layout.addView(button, lp);

            // body view
            WebView webView = new WebView(mActivity);
            webView.setId(3);
            webView.setFocusableInTouchMode(false);
            // The body is rendered as UTF-8 HTML with no base URL.
            webView.loadDataWithBaseURL(null, mBodyHtml, "text/html", "utf-8", null);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // These rules depend on the title and button ids being set earlier.
            lp.addRule(RelativeLayout.BELOW, titleView.getId());
            lp.addRule(RelativeLayout.ABOVE, button.getId());

            layout.addView(webView, lp);

            mDialog.setCancelable(true);
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mDialog.dismiss();
                }
            });

            mDialog.setContentView(layout);
            // The window is sized after setContentView: full width, and height wrapped to the
            // content.
            mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return mDialog;
    }

    /**
     * Truncates toward zero: 10 dp at density 1.33 gives 13.3, stored as 13 px.
     */
    private int dpToPixel(int dp) {
        return (int)((dp) * mDensity);
    }
}
