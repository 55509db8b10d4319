/*
 * Binds each Promotion to an item_promotion row. The adapter keeps the list it is given, not a
 * copy, so callers that change that list must notify the adapter afterwards.
 */
package com.peldafen.passenger.data.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.data.models.Promotion

/**
 * The promotions list: one row a promotion with its title, description and coupon code. A tap on a
 * row reaches onClick with the row's Holder as the view's tag.
 */
class AdapterPromotions(private val promotions: ArrayList<Promotion>,
                        context: Context,
                        private val onClick: View.OnClickListener) : RecyclerView.Adapter<AdapterPromotions.Holder>() {

    private val inflater = LayoutInflater.from(context)

    /** One promotion row. */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        // requireViewById throws when the layout lacks the id, so a wrong layout fails as soon as
        // the holder is created rather than later.
        val title: TextView = ViewCompat.requireViewById(view, R.id.promotion_title)
        val description: TextView = ViewCompat.requireViewById(view, R.id.promotion_description)
        val coupon: TextView = ViewCompat.requireViewById(view, R.id.promotion_coupon)
    }

    /**
     * getOrNull returns null for a position outside the list, such as -1
     * (RecyclerView.NO_POSITION) for a row that is being removed.
     */
    fun getItem(position: Int): Promotion? = promotions.getOrNull(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_promotion, parent, false))
        // The tag and the shared listener are set once per holder. Rebinding leaves them in place,
        // so the click handler can find the row's current position through the tag.
        holder.itemView.tag = holder
        holder.itemView.setOnClickListener(onClick)
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val promotion = promotions[position]
        holder.title.text = promotion.title
        holder.description.text = promotion.description
        holder.coupon.text = promotion.coupon
    }

    override fun getItemCount(): Int = promotions.size
}
