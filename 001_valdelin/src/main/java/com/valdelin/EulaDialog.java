/*
 * Builds and caches a full-window dialog with no title: header text at the top, the EULA page in a
 * WebView, and one or two buttons, with every text and flag read from TapSettings. Continue
 * accepts the EULA through ValdeLinSDK. The cancel button and the back key both go through cancel,
 * and each first reads its own setting to decide whether to opt the user out. Each of these paths
 * finishes the owning activity.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The EULA: header text at the top, the EULA page in a WebView, and continue (plus cancel when
 * allowed) at the bottom. Every choice finishes the activity.
 */
class EulaDialog {
    private final Activity mActivity;
    /**
     * Screen density, used by dpToPixel to turn the dp margins into pixels.
     */
    private final float mDensity;
    /**
     * Null until getDialog first runs, then reused.
     */
    private Dialog mDialog;

    EulaDialog(Activity activity) {
        mActivity = activity;
        mDensity = mActivity.getResources().getDisplayMetrics().density;
    }

    /**
     * Built on the first call only.
     */
    Dialog getDialog() {
        if(mDialog == null) {
            mDialog = new Dialog(mActivity);
            mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mDialog.setOwnerActivity(mActivity);

            RelativeLayout ll = new RelativeLayout(mActivity);

            // header text
            TextView headerView = new TextView(mActivity);
            // Ids 1, 2 and 3 only need to differ within this layout, so the WebView's BELOW and
            // ABOVE rules can point at the header and the buttons.
            headerView.setId(1);
            headerView.setText(TapSettings.getEulaHeaderText());
            headerView.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, dpToPixel(10), 0, dpToPixel(10));
            ll.addView(headerView, lp);

            // buttons
            LinearLayout buttons = new LinearLayout(mActivity);
            buttons.setId(2);
            // Cancel is added before continue, so it sits on the left. Each button gets weight 1
            // and zero width, so the two share the row equally.
            if(TapSettings.isEulaCanCancel()) {
                addButton(buttons, TapSettings.getEulaCancelText()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel button reads its own opt-out setting, separate from the one
                        // the back key uses.
                        cancel(TapSettings.isEulaCancelOptsOut());
                    }
                });
            }
            addButton(buttons, TapSettings.getEulaContinueText()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The acceptance is recorded with the application context because the activity
                    // is finished on the next line.
                    ValdeLinSDK.internalAcceptEula(mActivity.getApplicationContext());
                    mActivity.finish();
                }
            });
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.setMargins(dpToPixel(10), dpToPixel(10), dpToPixel(10), dpToPixel(10));
            ll.addView(buttons, lp);

            // EULA page
            WebView webView = new WebView(mActivity);
            webView.setId(3);
            webView.loadUrl(TapSettings.getEulaUrl());
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.addRule(RelativeLayout.BELOW, headerView.getId());
            // The two rules keep the WebView's MATCH_PARENT height inside the space between the
            // header and the buttons.
            lp.addRule(RelativeLayout.ABOVE, buttons.getId());
            ll.addView(webView, lp);

            // Back cancels only when the EULA allows it; a touch outside never does.
            mDialog.setCancelable(TapSettings.isEulaCanBack());
            mDialog.setCanceledOnTouchOutside(false);
            // Only reached through back, since touch-outside cancel is off and back works only
            // when setCancelable is true. It uses the back-key opt-out setting.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(TapSettings.isEulaBackOptsOut());
                }
            });

            mDialog.setContentView(ll);
            // Set after setContentView so the dialog window fills the screen instead of wrapping
            // its content.
            mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        return mDialog;
    }

    private Button addButton(LinearLayout parent, String text) {
        Button button = new Button(mActivity);
        button.setBackgroundResource(android.R.drawable.btn_default);
        button.setTextAppearance(mActivity, android.R.style.TextAppearance_Small_Inverse);
        button.setTextColor(mActivity.getResources().getColor(android.R.color.primary_text_light));
        button.setGravity(Gravity.CENTER);
        button.setText(text);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * Shared by the cancel button and the back key. When optOut is true it opts the user out,
     * passing both flags as true. Then it reports the cancel and finishes the activity.
     */
    private void cancel(boolean optOut) {
        if(optOut) {
            ValdeLinSDK.setOptOut(mActivity.getApplicationContext(), true, true);
        }
        ValdeLinSDK.internalCancelEula();
        mActivity.finish();
    }

    private int dpToPixel(int dp) {
        // The cast truncates. At density 1.5, 10 dp becomes 15 px; at density 1.33, 10 dp becomes
        // 13.3 and is cut to 13 px.
        return (int)(dp * mDensity);
    }
}
