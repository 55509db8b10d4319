/*
 * Shows a full-screen confirmation dialog for a chosen payment method, or a loading notice when
 * the PayPal flag is set. The four-argument constructor stores the method name, the flag and the
 * Yes listener, and onCreate reads them to pick one of two layouts and fill its texts through
 * Application string lookups. In text mode, the method is matched against localized option names
 * to choose the title and message, and the direct-debit message is filled with the company name
 * read from the saved company JSON. Tapping the backdrop or No dismisses the dialog, while Yes
 * runs the caller's listener.
 */
package com.peldafen.passenger.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.models.Company;

public class DialogAddPayment extends Dialog {
    private View.OnClickListener mClickListener;
    private String mPaymentMethod;
    private TextView mTitle, mMessage;
    private Button mYes, mNo;
    private String mCompanyName;
    private ViewGroup mRootView;
    private Application mApplication;
    private boolean isPaypal;
    public DialogAddPayment(@NonNull Context context) {
        super(context);
    }

    public DialogAddPayment(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected DialogAddPayment(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    /**
     * Only this constructor sets the method, the PayPal flag and the Yes listener; the other
     * constructors leave them null and false.
     */
    public DialogAddPayment(@NonNull Context context, String method, boolean isPaypal, View.OnClickListener clickListener) {
        super(context);
        this.mPaymentMethod = method;
        this.isPaypal = isPaypal;
        this.mClickListener = clickListener;
    }

    private void onRootClicked(View v){
        dismiss();
    }

    private void onNoClicked(View v){
        dismiss();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = Application.getSharedInstance();
        if(!isPaypal){
            setContentView(R.layout.dialog_payment_info_text);
            mRootView = findViewById(R.id.rootview);
            mTitle = findViewById(com.adyen.threeds2.R.id.title);
            // These defaults stay on screen when the method matches none of the three names below.
            mTitle.setText(mApplication.getString("on_account_dialog_titel"));
            mMessage = findViewById(R.id.message);
            mMessage.setText(mApplication.getString("direct_debit_dialog_message"));
            mNo = findViewById(R.id.no);
            mNo.setText(mApplication.getString("no"));
            mYes = findViewById(R.id.yes);
            mYes.setText(mApplication.getString("yes"));
            // An empty stored value means no company is saved, so mCompanyName stays null.
            String companyJson = Application.getPrefString(R.string.shared_pref_company, "");
            if (!TextUtils.isEmpty(companyJson)){
                mCompanyName = Utils.fromJson(companyJson, Company.class).getName();
            }
            // Matching uses the localized display strings, so the method passed in must be the
            // exact text the app shows for that option.
            if (mPaymentMethod.equals(mApplication.getString("on_account"))){
                mTitle.setText(mApplication.getString("on_account_dialog_titel"));
                mMessage.setText(mApplication.getString("on_account_dialog_message"));
            }else if (mPaymentMethod.equals(mApplication.getString("creditcard"))){
                mTitle.setText(mApplication.getString("cerditcard_dialog_titel"));
                mMessage.setText(mApplication.getString("creditcard_dialog_message"));
            }else if (mPaymentMethod.equals(mApplication.getString("direct_debit"))){
                mTitle.setText(mApplication.getString("direct_debit_dialog_titel"));
                // The company name is given twice as arguments to the localized format string.
                mMessage.setText(String.format(mApplication.getString("direct_debit_dialog_message"), mCompanyName, mCompanyName));
            }
        }
        else {
            // This layout binds only a message view, so no buttons are looked up or wired in this
            // branch.
            setContentView(R.layout.dialog_payment_info_img);
            mRootView = findViewById(R.id.rootview);
            mMessage = findViewById(R.id.message);
            mMessage.setText(mApplication.getString("loading_paypal"));
        }
        Window window = getWindow();
        // The window covers the whole screen, and the system dim is cleared in favour of a
        // translucent colour background.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black_translusent)));

        // Listeners are bound only in text mode, because mNo and mYes are assigned only in that
        // branch; the PayPal view has no tap-to-dismiss.
        if (!isPaypal){
            mRootView.setOnClickListener(this::onRootClicked);
            mNo.setOnClickListener(this::onNoClicked);
            mYes.setOnClickListener(mClickListener);
        }

    }
}
