/*
 * Handles the reply to a ride request for the summary screen, then loads that ride's vehicle
 * types. If the ride request fails, the vehicle list is cleared. A 409 date error then offers the
 * next allowed pickup time and reopens the order screen with it; any other failure shows an error.
 * If it succeeds, mRide is stored and the backend is asked with "rides", the ride id and
 * "vehicleTypes". That second reply is parsed first. All view work is then posted to the main
 * thread after checking that the summary still has a view and a live activity. The first non-empty
 * list creates the vehicle adapter and later lists update it, keeping the selected type, its
 * position and the book button in step.
 */
package com.peldafen.passenger.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BackgroundExecutor
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterVehicleNew
import com.peldafen.passenger.data.adapters.AdapterVehicleNew.Holder
import com.peldafen.passenger.data.managers.Backend
import com.peldafen.passenger.data.models.APIError
import com.peldafen.passenger.data.models.Ride
import com.peldafen.passenger.data.models.VehicleType
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.joda.time.DateTime
import java.io.IOException
import java.lang.reflect.Type
import java.util.ArrayList

internal class VehicleTypesCallback
    (private val summary: FragmentSummary) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The exception message is parsed as an API error body. If that gives null, the raw
        // IOException is shown further down.
        val error = Utils.fromJson(e.message, APIError::class.java)
        BackgroundExecutor.executeOnMainThread(Runnable {
            summary.hideLoader("loading")
            summary.gettingVehicles = false
            // The reply can arrive after the user left the summary; its views and the dialog
            // need the view and the activity, so nothing more is done then.
            if (summary.getView() == null || summary.getActivity()?.isFinishing() == true) {
                return@Runnable
            }
            // An existing list is emptied and the selection reset to position 0 with no type, so
            // the next successful load tries the first row again.
            if (summary.hasVehicleAdapter()) {
                summary.vehicleAdapter!!.setData(ArrayList())
                summary.mSelectedVehiclePosition = 0
                summary.mSelectedVehicleType = null
            }
            summary.initNoTaxis()
            summary.setupBookButton(null)
            if (error != null) {
                // Only a 409 whose code is REQUESTED_DATE_NOT_ALLOWED, in any letter case, opens
                // the next-possibility dialog. Every other API error goes to showError.
                if (error.getStatusCode() != null && error.getStatusCode() == 409 && error.getCode()
                        .equals("REQUESTED_DATE_NOT_ALLOWED", ignoreCase = true)
                ) {
                    // The next possibility is read with the shared read format and displayed with
                    // the date format. The same DateTime is then passed to the order screen.
                    val dateTime = DateTime.parse(
                        error.getNextPossibility(),
                        BaseFragment.sReadFormat
                    )
                    // The dialog is not cancelable, so it closes only through OK, which always
                    // navigates.
                    AlertDialog.Builder(summary.getActivity()).setMessage(
                        summary.getString("error_next_possibility") + " " +
                                dateTime.toString(BaseFragment.sDateFormat)
                    )
                        .setPositiveButton(summary.getString("ok")
                        ) { dialogInterface: DialogInterface?, i: Int ->
                            // Reopen the order screen with the suggested pickup time
                            val frag: Fragment = FragmentOrder.getInstance()
                            // The map is given functionalMap off and setLocation on before it
                            // replaces the container's content.
                            val mapFrag: Fragment = MapFragment.getInstance()
                            val arg = Bundle()
                            arg.putBoolean("functionalMap", false)
                            arg.putBoolean("setLocation", true)
                            mapFrag.setArguments(arg)
                            // The order screen gets the edit-pickup-time and select-time flags,
                            // the suggested time and the current ride. mRide must therefore be set
                            // by the time OK is pressed.
                            val orderFragArg = Bundle()
                            orderFragArg.putBoolean(
                                summary.getString(R.string.bundle_edit_pickup_time),
                                true
                            )
                            orderFragArg.putBoolean(
                                summary.getString(R.string.bundle_select_time),
                                true
                            )
                            orderFragArg.putSerializable(
                                summary.getString(R.string.bundle_time),
                                dateTime
                            )
                            orderFragArg.putSerializable(
                                summary.getString(R.string.bundle_ride),
                                summary.mRide!!
                            )
                            frag.setArguments(orderFragArg)
                            val trans: FragmentTransaction =
                                summary.getActivity()?.getSupportFragmentManager()!!.beginTransaction()
                            trans.setCustomAnimations(
                                R.anim.fragment_enter,
                                R.anim.fragment_exit,
                                R.anim.fragment_enter_backstack,
                                R.anim.fragment_exit_backstack
                            )
                            // Replacing with the map and then adding the order fragment stacks the
                            // order screen over the map in one container. Both steps sit in a
                            // single back stack entry, so one back press undoes them together.
                            trans.replace(R.id.container, mapFrag)
                            trans.add(R.id.container, frag)
                            trans.addToBackStack(summary.getString(R.string.backstack_edit_address))
                            trans.commit()
                        }.setCancelable(false).show()
                } else {
                    summary.showError(error)
                }
            } else {
                // With no API error to show, the IOException itself is passed to showError.
                summary.showError(e)
            }
        })
    }

    override fun onResponse(call: Call, response: Response) {
        val body: String? = response.body?.string()
        // mRide is replaced with the parsed ride before the vehicle types are requested, because
        // its id is part of that request.
        summary.mRide = Utils.fromJson(body, Ride::class.java)!!
        Backend.getDefault()
            .get("rides", summary.mRide!!.getId(), "vehicleTypes", object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    BackgroundExecutor.executeOnMainThread(Runnable {
                        // Unlike the ride failure path, here the loader and the gettingVehicles
                        // flag are reset only if the view and activity are still present.
                        if (summary.getView() == null || summary.getActivity()?.isFinishing() == true) {
                            return@Runnable
                        }
                        summary.hideLoader("loading")
                        summary.gettingVehicles = false
                        summary.initNoTaxis()
                        summary.setupBookButton(null)
                    })
                }

                override fun onResponse(call: Call, response: Response) {
                    // The reply is an object. Its vehicleTypes array is turned back into a string
                    // and parsed again with VehicleTypeListType, so the list elements are built as
                    // VehicleType.
                    val body: JsonObject =
                        Utils.fromJson(response.body?.string(), JsonObject::class.java)!!
                    val type: Type = VehicleTypeListType().getType()
                    val vehicleTypes =
                        Utils.fromJson(body.getAsJsonArray("vehicleTypes").toString(), type) as ArrayList<VehicleType>
                    // Parsing is finished before the post, so only state and view updates run on
                    // the main thread.
                    BackgroundExecutor.executeOnMainThread(Runnable {
                        if (summary.getView() == null || summary.getActivity()?.isFinishing() == true) {
                            return@Runnable
                        }
                        summary.hideLoader("loading")
                        summary.gettingVehicles = false
                        val arg: Bundle? = summary.getArguments()
                        // A promotion coupon passed in the arguments is checked when the vehicles
                        // arrive, unless a coupon is already active.
                        if ((arg != null) && arg.containsKey(summary.getString(R.string.bundle_promotion_coupon)) && !summary.mCouponActive) {
                            summary.checkPromotionCoupon()
                        }
                        // An empty list shows the no-taxi state. An existing adapter is given the
                        // empty list and the selected type is cleared, so no earlier choice stays
                        // bookable.
                        if (vehicleTypes.isEmpty()) {
                            if (summary.hasVehicleAdapter()) {
                                summary.vehicleAdapter!!.setData(vehicleTypes)
                                summary.setupBookButton(null)
                                summary.mSelectedVehicleType = null
                            }
                            summary.initNoTaxis()
                            return@Runnable
                        }
                        // Both views are looked up as nullable, so a layout without them is
                        // skipped and nothing fails.
                        val emptyList = summary.getView()!!.findViewById<ConstraintLayout?>(R.id.empty_vehicle_list)
                        emptyList?.visibility = View.GONE
                        val container = summary.getView()!!.findViewById<ConstraintLayout?>(R.id.ride_info_container)
                        container?.visibility = View.VISIBLE
                        var selectedType: VehicleType?
                        if (!summary.hasVehicleAdapter()) {
                            summary.vehicleAdapter = AdapterVehicleNew(
                                summary.requireContext(),
                                vehicleTypes,
                                View.OnClickListener { v: View ->
                                    val holder: Holder? = v.getTag() as? Holder
                                    // Tapping the row that is already selected does nothing.
                                    // Tapping another row moves the check mark, records its
                                    // position and type, then recomputes the discount, the book
                                    // button and the markers.
                                    if (holder != null && holder.getLayoutPosition() != summary.mSelectedVehiclePosition) {
                                        val list =
                                            summary.getView()!!.findViewById<RecyclerView>(R.id.vehicle_list)
                                        // The previous row is looked up by its layout position;
                                        // a row scrolled off screen has no holder, and the
                                        // adapter marks it when it is bound again.
                                        val lastHolder: Holder? =
                                            list.findViewHolderForLayoutPosition(summary.mSelectedVehiclePosition) as? Holder

                                        if (lastHolder != null) {
                                            lastHolder.mCheckMark?.setSelected(false)
                                        }
                                        holder.mCheckMark.setSelected(true)
                                        summary.mSelectedVehiclePosition = holder.getLayoutPosition()
                                        summary.vehicleAdapter!!.setSelectedItem(summary.mSelectedVehiclePosition)

                                        // The type is taken from the adapter at the tapped
                                        // position, so it matches the data the adapter currently
                                        // shows.
                                        summary.mSelectedVehicleType =
                                            summary.vehicleAdapter!!.getItem(holder.getLayoutPosition())
                                        summary.calculateDiscount()
                                        summary.setupBookButton(summary.mSelectedVehicleType)
                                        summary.addMarkers()
                                    }
                                })
                            // The first type whose availability is "available", in any letter
                            // case, becomes the selection. For example, with unavailable,
                            // available, available it is index 1. If none is available, nothing is
                            // selected here and the summary's earlier values stay.
                            selectedType = null
                            for (vt in vehicleTypes) {
                                if ("available".equals(vt.getAvailability(), ignoreCase = true)) {
                                    selectedType = vt
                                    summary.mSelectedVehicleType = selectedType
                                    summary.mSelectedVehiclePosition = vehicleTypes.indexOf(vt)
                                    summary.vehicleAdapter!!.setSelectedItem(summary.mSelectedVehiclePosition)
                                    break
                                }
                            }
                            // The adapter is attached only after its selected item is set. Then
                            // the discount, book button, default payment data and markers follow,
                            // in the same order as the update path.
                            val list = summary.getView()!!.findViewById<RecyclerView?>(R.id.vehicle_list)
                            list?.setAdapter(summary.vehicleAdapter)
                            summary.calculateDiscount()
                            summary.setupBookButton(summary.mSelectedVehicleType)
                            summary.getDefaultPaymentData()
                            summary.addMarkers()
                            return@Runnable
                        }
                        try {
                            // The old position may be beyond the new list, or its type may no
                            // longer be available; both cases clear the selection so the next step
                            // picks again. An available type is taken from the new list, with its
                            // new price.
                            selectedType = vehicleTypes.get(summary.mSelectedVehiclePosition)
                            if (!"available".equals(
                                    selectedType.getAvailability(),
                                    ignoreCase = true
                                )
                            ) {
                                summary.mSelectedVehicleType = null
                            } else {
                                summary.mSelectedVehicleType = selectedType
                            }
                        } catch (e: IndexOutOfBoundsException) {
                            summary.mSelectedVehicleType = null
                        }
                        // For example, an old position of 3 with a new list of two types throws,
                        // which clears the type. The first available type in the new list, say
                        // index 0, is then chosen here. If no type is available, the selection
                        // stays empty and position 3 is kept.
                        if (summary.mSelectedVehicleType == null) {
                            val first = vehicleTypes.find { vt -> "available".equals(vt.getAvailability(), ignoreCase = true) }
                            if (first != null) {
                                summary.mSelectedVehicleType = first
                                summary.mSelectedVehiclePosition = vehicleTypes.indexOf(first)
                                summary.vehicleAdapter!!.setSelectedItem(summary.mSelectedVehiclePosition)
                            }
                        }
                        // The adapter gets the new data only after the selection is settled, then
                        // the same follow-up calls as on the first load run.
                        summary.vehicleAdapter!!.setData(vehicleTypes)
                        summary.calculateDiscount()
                        summary.setupBookButton(summary.mSelectedVehicleType)
                        summary.getDefaultPaymentData()
                        summary.addMarkers()
                    })
                }
            })
    }
}
