package com.peldafen.passenger.data.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.base.Application
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.models.Coupon
import com.peldafen.passenger.data.models.VehicleType

/**
 * The summary's vehicle types with their price, less the coupon's discount, and a check mark on
 * the chosen one. Types that are not available are shown disabled and take no taps. Each row
 * carries its Holder as tag, so the click listener can tell which row was tapped.
 */
class AdapterVehicleNew(private val context: Context, private var vehicleTypes: ArrayList<VehicleType>,
        private val clickListener: View.OnClickListener) : RecyclerView.Adapter<AdapterVehicleNew.Holder>() {

    /**
     * -1 matches no position, so no row shows the check mark until one is chosen.
     */
    private var mSelectedPosition = -1
    private var mCoupon: Coupon? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val mCheckMark: ImageView = view.findViewById(R.id.vehicle_check)
        val mName: TextView = view.findViewById(R.id.vehicle_name)
        val mInfo: TextView = view.findViewById(R.id.vehicle_info)
        val mPrice: TextView = view.findViewById(R.id.vehicle_price)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(LayoutInflater.from(context).inflate(R.layout.item_vehicle_type, parent, false))
        // The shared click listener gets the Holder back from the tapped view through this tag,
        // and from it the row's adapter position.
        holder.itemView.tag = holder
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val vehicleType = vehicleTypes[position]
        val app = Application.getSharedInstance()
        val available = "available".equals(vehicleType.availability, ignoreCase = true)

        holder.mName.text = app.getString(vehicleType.tag)
        // Amounts are in minor units and the discount is taken off before dividing by 100. For
        // example, 2500 with a percentage coupon of 1500 gives 2500 - 375 = 2125, shown as 21.25.
        // A type with no amount shows no price.
        holder.mPrice.text = vehicleType.amount?.let { Utils.priceFormat((it - discount(it)) / 100f, vehicleType.currency) } ?: ""
        // An unavailable row shows its availability as text. An available row shows the coupon
        // code, or nothing without a coupon.
        holder.mInfo.text = if (!available) app.getString(vehicleType.availability) else mCoupon?.code ?: ""
        holder.mCheckMark.isSelected = position == mSelectedPosition
        holder.itemView.isEnabled = available
        holder.itemView.alpha = if (available) 1f else 0.4f
        // Rows are recycled, so the listener is set or cleared on every bind. A holder reused for
        // an unavailable type must lose it.
        holder.itemView.setOnClickListener(if (available) clickListener else null)
    }

    override fun getItemCount(): Int = vehicleTypes.size

    fun getItem(position: Int): VehicleType = vehicleTypes[position]

    /**
     * Replaces the list and keeps the chosen position, so a new quote shows the choice marked.
     */
    fun setData(vehicleTypes: ArrayList<VehicleType>) {
        this.vehicleTypes = vehicleTypes
        notifyDataSetChanged()
    }

    fun setVehicleList(vehicleTypes: ArrayList<VehicleType>) {
        setData(vehicleTypes)
    }

    fun setSelectedItem(position: Int) {
        mSelectedPosition = position
        notifyDataSetChanged()
    }

    /**
     * Marks the row of the same type (by tag) as chosen, e.g. after the list was quoted again. The
     * rows' discount comes from setCoupon, so the code the ride was quoted with changes nothing here.
     */
    fun selectVehicleType(vehicleType: VehicleType?, @Suppress("UNUSED_PARAMETER") couponCode: String?) {
        // When no tag matches, the index is -1, which clears the check mark.
        setSelectedItem(vehicleTypes.indexOfFirst { it.tag == vehicleType?.tag })
    }

    fun setCoupon(coupon: Coupon?) {
        // This does not notify, so the new discount appears only when the rows are next bound,
        // e.g. by setData or setSelectedItem.
        mCoupon = coupon
    }

    /**
     * The coupon's discount on amount, in minor units: a fixed coupon takes off its amount (never
     * more than the price), a percentage coupon holds hundredths of a percent (1500 is 15%).
     */
    private fun discount(amount: Long): Long {
        // A coupon with no amount, or one that is not a whole number, takes off nothing.
        // Percentage discounts use integer division and round down: 999 at 1500 gives 149.
        val couponAmount = mCoupon?.amount?.toLongOrNull() ?: return 0
        return when (mCoupon?.discountType) {
            "fixed" -> minOf(couponAmount, amount)
            "percentage" -> amount * couponAmount / 10000
            else -> 0
        }
    }
}
