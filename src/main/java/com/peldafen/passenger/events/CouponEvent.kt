package com.peldafen.passenger.events

import com.peldafen.passenger.data.models.Coupon

/**
 * A coupon chosen for the ride (null when none was validated), with the coupon id to book it
 * under (the coupon's own by default).
 */
class CouponEvent @JvmOverloads constructor(private val mCoupon: Coupon?, val couponId: String? = mCoupon?.couponId) {
    /**
     * Null when there is no coupon.
     */
    val couponCode: String?
        get() = mCoupon?.code

    /**
     * The discount in minor units: a fixed coupon's amount; 0 for other coupons, whose discount
     * depends on a price this event does not carry.
     */
    val discount: Float
        get() = if (mCoupon != null && mCoupon.discountType == "fixed") mCoupon.amount?.toFloat() ?: 0f else 0f

    /**
     * Returns the coupon given to the constructor, which may be null.
     */
    fun getmCoupon(): Coupon? = mCoupon
}
