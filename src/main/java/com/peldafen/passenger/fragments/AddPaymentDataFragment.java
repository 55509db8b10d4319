/*
 * Shows one button per payment method the backend offers for adding payment data, then routes each
 * tap to the matching setup flow. The method list is fetched once per fragment instance. A list
 * returned at once by Application.getPaymentMethods is filtered straight away, and a list that
 * arrives later through the callback is filtered in populateMethods. Both paths drop
 * "simple-payment" entries and call setButtons, which reveals the matching containers on the main
 * thread. Taps start the Stripe picker (its result is handled in onActivityResult), the iDEAL
 * dialog and bank selection, the on-account request, or saving PaymentData before PayPal setup.
 * Each screen change replaces R.id.container and adds to the back stack.
 */
package com.peldafen.passenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.stripe.android.view.PaymentMethodsActivityStarter;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.views.DialogAddPayment;
import com.peldafen.passenger.views.MenuToolbar;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AddPaymentDataFragment extends BaseFragment {

    /**
     * Stays null until the list is loaded; the null check in onActivityCreated uses this to fetch
     * only once. Because a fragment on the back stack keeps its fields, coming back to this screen
     * reuses the list.
     */
    private ArrayList<PaymentMethod> methods;
    /**
     * Assigned in showDirectDebitDialog and dismissed in openIdealBankSelect, which runs only from
     * that dialog's click, so it is set by then.
     */
    private DialogAddPayment mDialog;

    /**
     * setupPaymentButtons makes the Stripe, iDEAL, on-account and PayPal containers visible.
     */
    private ViewGroup mRootView,mBraintreeCreditCard,mAdyenCreditCard,mStripeCreditCard,mOnAccount,mPaypalBraintree,mPaypalAdyen,mIdeal;
    public static final int PAYPAL_REQUEST_CODE = 8008;
    private MenuToolbar mToolbar;


    /**
     * Opens Stripe's payment method screen with Google Pay hidden, preselecting the Stripe method
     * id saved as default, or none if no id is saved. The choice comes back in onActivityResult
     * under PaymentMethodsActivityStarter.REQUEST_CODE.
     */
    private void startPaymentMethodsPicker(View view){
        PaymentMethodsActivityStarter.Args args = new PaymentMethodsActivityStarter.Args.Builder()
                .setShouldShowGooglePay(false)
                .setIsPaymentSessionActive(true)
                .setInitialPaymentMethodId(Application.getPrefString(R.string.shared_pref_stripe_default,null))
                .build();
        new PaymentMethodsActivityStarter(this)
                .startForResult(args);

    }

    /**
     * Passes the chosen method's id to IdealBankSelectFragment and swaps it in with a back stack
     * entry, so Back returns here, then closes the dialog that led here.
     */
    private void openIdealBankSelect(PaymentMethod method,View v){
        Fragment fragment = IdealBankSelectFragment.getInstance();
        Bundle args = new Bundle();
        args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
        fragment.setArguments(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The four animlist entries fill enter, exit, pop-enter and pop-exit, in that order.
        ft.setCustomAnimations(animlist.get(0),animlist.get(1),animlist.get(2),animlist.get(3));
        ft.replace(R.id.container, fragment);

        ft.addToBackStack(null);
        ft.commit();
        mDialog.dismiss();

    }

    public static AddPaymentDataFragment getInstance(){
        return new AddPaymentDataFragment();
    }

    private void showDirectDebitDialog(PaymentMethod method,View v){
        // Nothing is opened straight away: only the dialog's listener moves on to bank selection,
        // and the dialog is kept so that step can dismiss it.
        mDialog = new DialogAddPayment(getActivity(), getString("direct_debit"), false,view -> openIdealBankSelect(method,view));
        mDialog.show();
    }

    /**
     * Same navigation as the iDEAL route but with no dialog first, handing the method id to
     * OnAccountRequestFragment.
     */
    private void openOnAccountRequest(PaymentMethod method,View v){
        Fragment fragment = OnAccountRequestFragment.getInstance();
        Bundle args = new Bundle();
        args.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
        fragment.setArguments(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(animlist.get(0),animlist.get(1),animlist.get(2),animlist.get(3));
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }


    /**
     * Saves a PaymentData record linking the current user to this method on the backend before any
     * PayPal screen opens, because PaypalSetupFragment needs the id that the save returns.
     */
    private void savePaymentDataAndOpenPaypal(PaymentMethod method,View v){
        PaymentData paymentData = new PaymentData();
        paymentData.setPaymentMethodId(method.getId());
        paymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
        paymentData.save(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The exception message is parsed as an APIError; handleSaveFailure uses the raw
                // exception when this yields null.
                APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                BackgroundExecutor.executeOnMainThread(() -> handleSaveFailure(apiError, e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the callback thread, before the hop, so no network
                // reading happens on the main thread.
                String responseString = response.body().string();

                // Fragment transactions must run on the main thread, so only the body string is
                // passed across.
                BackgroundExecutor.executeOnMainThread(() -> openPaypalSetup(responseString));
            }
        }, null);
    }

    private void handleSaveFailure(APIError apiError, IOException e){
        if(apiError != null){
            showError(apiError);
        }else{
            showError(e);
        }
    }

    /**
     * The backend's saved PaymentData, parsed from the response, supplies the id that goes to
     * PaypalSetupFragment.
     */
    private void openPaypalSetup(String body){
        // The user may have left this screen before the answer came.
        if(!isAdded()) return;
        PaymentData paymentData = Utils.fromJson(body, PaymentData.class);

        Fragment fragment = PaypalSetupFragment.getInstance();
        Bundle args = new Bundle();
        args.putString(getString(R.string.bundle_paymentdata_id), paymentData.getId());
        fragment.setArguments(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(animlist.get(0),animlist.get(1),animlist.get(2),animlist.get(3));
        ft.replace(R.id.container, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Each method falls into the first branch whose test matches, so the order matters. For
     * example, a method labelled "paypal" with library "on-account" shows the on-account button,
     * not PayPal. An "ideal" method whose library is not "adyen" shows nothing. Two methods of the
     * same kind leave the last one's click listener in place.
     */
    private void setupPaymentButtons(){

        for(PaymentMethod method:methods){
            if("Stripe direct".equalsIgnoreCase(method.getLabel())){
                mStripeCreditCard.setVisibility(View.VISIBLE);
                mStripeCreditCard.setOnClickListener(view -> startPaymentMethodsPicker(view));
            }else if("ideal".equalsIgnoreCase(method.getLabel())) {
                if("adyen".equalsIgnoreCase(method.getLibrary())) {
                    mIdeal.setVisibility(View.VISIBLE);
                    mIdeal.setOnClickListener(view -> showDirectDebitDialog(method, view));
                }

            }else if("on-account".equalsIgnoreCase(method.getLibrary())) {
                mOnAccount.setVisibility(View.VISIBLE);
                mOnAccount.setOnClickListener(view -> openOnAccountRequest(method,view));
            }else if("paypal".equalsIgnoreCase(method.getLabel()) && "adyen".equalsIgnoreCase(method.getLibrary())) {
                mPaypalAdyen.setVisibility(View.VISIBLE);
                mPaypalAdyen.setOnClickListener(view -> savePaymentDataAndOpenPaypal(method,view));
            }
        }
    }

    private void setButtons(){

        // Posts the work so the views are always touched on the main thread, whichever thread
        // calls this.
        BackgroundExecutor.executeOnMainThread(() -> setupPaymentButtons());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mToolbar is bound in onCreateView, which runs before this callback, so it can be set up
        // here.
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setTitle(getString("title_add_payment"));

        // Skipped when methods already holds a list, as when the view is rebuilt after returning
        // from the back stack.
        if(methods == null) {
            showLoader("loader");
            // Results that come through the callback go to populateMethods; a non-null return
            // value is used right here.
            ArrayList<PaymentMethod> paymentMethods = Application.getPaymentMethods(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    APIError apiError = Utils.fromJson(e.getMessage(), APIError.class);
                    BackgroundExecutor.executeOnMainThread(() -> showLoadError(apiError));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();
                    BackgroundExecutor.executeOnMainThread(() -> populateMethods(responseString));

                }
            });
            if(paymentMethods != null){
                // Uses the same filter and "simple-payment" exclusion as populateMethods, so
                // change both together.
                ArrayList<PaymentMethod> fitleredMethods = Application.filterPaymentMethods(paymentMethods,true,false);
                methods = new ArrayList<>();
                for(PaymentMethod method:fitleredMethods){
                    // This check uses case-sensitive equals, unlike the equalsIgnoreCase checks in
                    // setupPaymentButtons, so a library written in other letter case is kept.
                    if(!"simple-payment".equals(method.getLibrary())){
                        methods.add(method);
                    }
                }
                hideLoader("loader");
            }
        }

        // While the list is still loading, populateMethods sets the buttons up once it arrives.
        if(methods != null) {
            // Runs only if the list is ready, either from earlier or from the direct return above.
            setButtons();
        }


    }

    /**
     * Shows an alert only if the error body parsed as an APIError. The loader is hidden in every
     * case, and the buttons stay hidden because methods is still null.
     */
    private void showLoadError(APIError apiError) {
        if(apiError != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNeutralButton(android.R.string.ok, null);
            builder.setMessage(apiError.getMessage());
            builder.show();
        }
        hideLoader("loader");
    }

    private void populateMethods(String body){
        // The TypeToken keeps the generic element type, which Gson needs to build PaymentMethod
        // items rather than untyped maps.
        ArrayList<PaymentMethod> paymentMethods = Utils.fromJson(body, new TypeToken<ArrayList<PaymentMethod>>() {
        }.getType());
        ArrayList<PaymentMethod> fitleredMethods = Application.filterPaymentMethods(paymentMethods,true,false);
        methods = new ArrayList<>();
        for(PaymentMethod method:fitleredMethods){
            if(!"simple-payment".equals(method.getLibrary())){
                methods.add(method);
            }

        }
        // Reveals the buttons before hiding the loader.
        setButtons();
        hideLoader("loader");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PaymentMethodsActivityStarter.REQUEST_CODE){
            PaymentMethodsActivityStarter.Result result = PaymentMethodsActivityStarter.Result.fromIntent(data);
            com.stripe.android.model.PaymentMethod stripePaymentMethod = null;
            if(result != null) {
                stripePaymentMethod = result.paymentMethod;
            }
            if(stripePaymentMethod != null) {
                // The chosen method becomes the preselection the next time
                // startPaymentMethodsPicker opens.
                Application.setPrefString(R.string.shared_pref_stripe_default, stripePaymentMethod.id);

                // This id comes from a string resource, not from the fetched methods list.
                String paymentMethodId = getString(R.string.stripe_db_id);
                // Fills in the app-wide default only when none is stored yet, as JSON pairing the
                // Stripe method id with the chosen Stripe payment method id; an existing default
                // is left alone.
                if(Utils.isNull(Application.getPrefString(R.string.shared_pref_default_paymentmethod, null))){
                    JsonObject jsonObject = new JsonObject();

                    jsonObject.addProperty(getString(R.string.bundle_paymentmethod_id),  paymentMethodId);
                    jsonObject.addProperty(getString(R.string.bundle_paymentdata_id), stripePaymentMethod.id);

                    Application.setPrefString(R.string.shared_pref_default_paymentmethod, jsonObject.toString());
                }
                // Leaves this screen once a Stripe method has been chosen.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {



        // Inflate the layout for this fragment
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_paymentdata, container, false);
        mAdyenCreditCard = mRootView.findViewById(R.id.creditcard_container_adyen);
        mStripeCreditCard = mRootView.findViewById(R.id.creditcard_container_stripe);
        mBraintreeCreditCard = mRootView.findViewById(R.id.creditcard_container_braintree);
        mOnAccount = mRootView.findViewById(R.id.on_account_container);
        mPaypalAdyen = mRootView.findViewById(R.id.paypal_adyen_container);
        mPaypalBraintree = mRootView.findViewById(R.id.paypal_braintree_container);
        mIdeal = mRootView.findViewById(R.id.ideal_container);
        mToolbar = mRootView.findViewById(com.peldafen.passenger.taxibrouwerestec.R.id.menu_toolbar);

        TextView creditCardStripeAdyenText = mRootView.findViewById(R.id.add_cc_adyen_stripe);
        creditCardStripeAdyenText.setText(getString(R.string.creditcard));

        TextView creditCardAdyenText = mRootView.findViewById(R.id.add_cc_adyen_text);
        creditCardAdyenText.setText(getString(R.string.creditcard));

        TextView creditCardBraintreeText = mRootView.findViewById(R.id.add_cc_braintree_text);
        creditCardBraintreeText.setText(getString(R.string.creditcard));

        TextView onAccountText = mRootView.findViewById(R.id.add_on_account_text);
        onAccountText.setText(getString("rekening"));
        TextView paypalAdyenText = mRootView.findViewById(R.id.add_paypal_adyen_text);
        paypalAdyenText.setText(getString(R.string.paypal));

        TextView paypalBraintreeText = mRootView.findViewById(R.id.add_paypal_braintree_text);
        paypalBraintreeText.setText(getString(R.string.paypal));


        TextView idealText = mRootView.findViewById(R.id.add_ideal_text);
        idealText.setText(getString(R.string.ideal));

        return mRootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onResume(){
        super.onResume();
    }



}
