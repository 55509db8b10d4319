/*
 * Shows the promotions fetched from the backend and opens the order screen with the chosen
 * promotion's coupon. The request starts in onCreate, before any view exists. The response is
 * parsed and the adapter is built on the OkHttp thread. The adapter is attached on the main thread
 * if the view already exists; otherwise onViewCreated attaches it once the view is made. A failure
 * is passed with this fragment to PromotionsFailureTask on the main thread.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentTransaction

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterPromotions
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.Promotion

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class FragmentPromotionOverview : BaseFragment() {

    /**
     * Set only in onResponse, so any reader must check isInitialized, since the response can come
     * before or after the view is created.
     */
    lateinit var adapter: AdapterPromotions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starting the request here runs it once per fragment instance rather than once for each
        // view the fragment creates.
        Backend.getDefault().get("promotions", object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                BackgroundExecutor.executeOnMainThread(PromotionsFailureTask(this@FragmentPromotionOverview, e))
            }

            override fun onResponse(call: Call, response: Response) {
                // A null body passes null on to fromJson.
                val list: ArrayList<Promotion> = Utils.fromJson(response.body?.string(), PromotionListType().type) as ArrayList<Promotion>
                // This runs on the OkHttp callback thread; a fragment detached by then has no
                // context and drops the answer.
                adapter = AdapterPromotions(list, context ?: return, object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Each row view must carry its Holder as its tag, or this cast throws.
                        val holder = v.tag as AdapterPromotions.Holder

                        // If the position finds no item, the order fragment gets an empty bundle
                        // with no coupon.
                        val item: Promotion? = adapter.getItem(holder.layoutPosition)

                        val bundle = Bundle()
                        val fragment = FragmentOrder.getInstance()
                        item?.let { promotion ->
                            bundle.putString(getString(R.string.bundle_promotion_coupon),
                                    promotion.coupon)
                        }
                        fragment.arguments = bundle

                        // Replaces the container with the order screen and commits without
                        // addToBackStack.
                        activity?.supportFragmentManager?.beginTransaction()?.let { transaction: FragmentTransaction ->
                            transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit,
                                    R.anim.fragment_enter_backstack,
                                    R.anim.fragment_exit_backstack).let {
                                it.replace(R.id.container, fragment)

                                it.commit()
                            }
                        }
                    }
                })
                // The view check runs on the callback thread; the adapter is attached later on the
                // main thread, if the view is still there.
                if (view?.findViewById<RecyclerView>(R.id.promotion_list) != null) BackgroundExecutor.executeOnMainThread(object :
                                Runnable {
                    // The view is looked up again because it may have been destroyed between
                    // posting and running this Runnable.
                    override fun run() {
                        view?.findViewById<RecyclerView>(R.id.promotion_list)?.adapter = adapter
                    }
                })
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_promotion_overview, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<FloatingActionButton>(R.id.menu_button).setOnClickListener(
                MenuButtonClickListener
        )
        // Covers a response that came before this view existed, and a recreated view whose new
        // RecyclerView has no adapter; the inequality avoids setting the same adapter again.
        if (::adapter.isInitialized) {
            if (requireView().findViewById<RecyclerView>(R.id.promotion_list).adapter != adapter) requireView().findViewById<RecyclerView>(
                    R.id.promotion_list).adapter = adapter
        }

        // The RecyclerView lays out only once both an adapter and a layout manager are set, so the
        // order of these two steps does not matter.
        requireView().findViewById<RecyclerView>(R.id.promotion_list).layoutManager = LinearLayoutManager(requireContext(),
                LinearLayoutManager.VERTICAL,
                false)
        // Each onViewCreated works on a freshly inflated list, so one divider is added per view.
        requireView().findViewById<RecyclerView>(R.id.promotion_list)
                .addItemDecoration(DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Returns a new instance, and each new instance starts its own promotions request in
         * onCreate.
         */
        fun getInstance(): FragmentPromotionOverview {
            return FragmentPromotionOverview()
        }
    }
}
