/*
 * Payment method model with a tag, a library, a display label and transaction cost fields.
 * getLabel prefers an app string resource named after the tag and falls back to the stored label;
 * save creates or updates it under "paymentMethods".
 */
package com.peldafen.passenger.data.models;

import android.content.Context;

import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.managers.Backend;

import okhttp3.Callback;

public class PaymentMethod extends Model {
    private String label;
    private String library;
    private String tag;
    private Long transactionCosts;
    private Long transactionPercentage;

    /**
     * Looks up a string resource whose name is the lowercased tag, so tag "CARD" reads resource
     * "card". getIdentifier returns 0 when no such resource exists and getString then throws, as
     * it does when tag is null; any exception returns the label field instead.
     */
    public String getLabel() {
        try {
            Context context = Application.getSharedInstance().getApplicationContext();
            return context.getString(
                    context.getResources().getIdentifier(
                            tag.toLowerCase(),
                            "string",
                            context.getPackageName()
                    )
            );
        } catch (Exception e) {
            return label;
        }
    }

    public String getLibrary() {
        return library;
    }

    public String getTag() {
        return tag;
    }

    public Long getTransactionCosts() {
        return transactionCosts;
    }

    public Long getTransactionPercentage() {
        return transactionPercentage;
    }

    @Override
    public void save(Callback callback, String id) {
        // A non-null id updates with patch; null creates with post.
        if (id != null) {
            Backend.getDefault().patch("paymentMethods", this, id, callback);
        } else {
            Backend.getDefault().post("paymentMethods", this, callback);
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLibrary(String library) {
        this.library = library;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setTransactionCosts(Long transactionCosts) {
        this.transactionCosts = transactionCosts;
    }

    public void setTransactionPercentage(Long transactionPercentage) {
        this.transactionPercentage = transactionPercentage;
    }
}
