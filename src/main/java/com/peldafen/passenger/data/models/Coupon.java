/*
 * Discount coupon model whose amount is a string in hundredths, shown either as a percentage or as
 * a price. save sends it to the coupons endpoint.
 */
package com.peldafen.passenger.data.models;

import com.google.gson.annotations.SerializedName;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;

import okhttp3.Callback;

public class Coupon extends Model {
    private String amount;
    /**
     * Gson reads and writes this field under the JSON key couponCode.
     */
    @SerializedName("couponCode")
    private String code;
    private String couponId;
    private String discountType;
    private String type;

    public String getAmount() {
        return amount;
    }

    public String getCode() {
        return code;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getDiscountType() {
        return discountType;
    }

    public String getFormattedAmount(String currency) {
        if ("percentage".equals(discountType)) {
            // Integer division drops the remainder: amount "1550" gives "15%". The string must
            // hold a whole number, or Long.valueOf throws NumberFormatException.
            return String.format("%d%%", Long.valueOf(amount) / 100);
        }
        // Any other discount type is money: "1550" becomes 15.5, formatted by Utils.priceFormat in
        // the given currency.
        return Utils.priceFormat(Float.valueOf(amount) / 100, currency);
    }

    public String getType() {
        return type;

    }

    @Override
    public void save(Callback callback, String id) {
        // A non-null id updates the existing record with patch; a null id creates a new one with
        // post.
        if (id != null) {
            Backend.getDefault().patch("coupons", this, id, callback);
        } else {
            Backend.getDefault().post("coupons", this, callback);
        }
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setCouponId(String couponId) {
        this.couponId = couponId;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public void setType(String type) {
        this.type = type;
    }
}
