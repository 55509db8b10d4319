/*
 * Shows the user's saved places in a list and lets them choose one, edit or remove it, or add a
 * new one. onViewCreated builds the adapter from Utils.getSavedPlaces with two click listeners. A
 * row tap posts a sticky EventSavedPlace and leaves this screen. A second listener opens an
 * edit/remove popup. Editing and the add button both open FragmentAddSavedPlace on the back stack,
 * and onResume reloads the list from Utils so changes made there appear on return.
 */
package com.peldafen.passenger.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.peldafen.passenger.R
import com.peldafen.passenger.base.BaseFragment
import com.peldafen.passenger.data.ToolbarMode
import com.peldafen.passenger.data.Utils
import com.peldafen.passenger.data.adapters.AdapterSavedPlaces
import com.peldafen.passenger.events.EventSavedPlace
import com.peldafen.passenger.views.MenuToolbar
import org.greenrobot.eventbus.EventBus

class FragmentSavedPlaces : BaseFragment() {

    /**
     * Assigned in onViewCreated; onResume uses it without a check, which works because onResume
     * runs after the view has been created.
     */
    lateinit var mAdapter: AdapterSavedPlaces

    /**
     * Sent with every EventSavedPlace so the receiver can tell which selection the place is for;
     * it stays false when there are no arguments or the key is absent.
     */
    var mIsPickup = false

    companion object {

        fun getInstance(): FragmentSavedPlaces {

            return FragmentSavedPlaces()

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        mIsPickup = (if (arguments != null) arguments!!.getBoolean(getString(R.string.bundle_pickup_selection), false) else false)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_saved_places, container, false)

    }

    override fun onResume() {

        super.onResume()

        // Reloads from Utils each time the fragment comes back to the front, for example after
        // FragmentAddSavedPlace is popped, so added or edited places show; on first display the
        // list is loaded both here and in onViewCreated.
        val yourLocations = Utils.getSavedPlaces()
        mAdapter.setNewData(yourLocations)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val yourLocations = Utils.getSavedPlaces()
        mAdapter = AdapterSavedPlaces(yourLocations, requireContext(),

                object : View.OnClickListener {
                    // The row view's tag carries its ViewHolder, and layoutPosition selects the
                    // adapter item, which lines up with the Utils list because the adapter is only
                    // ever filled from Utils.getSavedPlaces.
                    override fun onClick(v: View) {

                        //get the view holder
                        val holder = v.tag as AdapterSavedPlaces.ViewHolder

                        //set the model on the event bus
                        EventBus.getDefault().postSticky(EventSavedPlace(mAdapter.getItem(holder.layoutPosition), mIsPickup))

                        // Popping returns to the screen that opened this list, which can then read
                        // the sticky event posted above.
                        activity?.supportFragmentManager?.popBackStack()
                    }
                },

                object : View.OnClickListener {
                    override fun onClick(v: View) {

                        val holder = v.tag as AdapterSavedPlaces.ViewHolder

                        // Item ids 0 and 1 tell edit from remove; any id other than 1 takes the
                        // edit path.
                        val popup = PopupMenu(requireContext(), v)
                        popup.menu.add(0, 0, 0, getString("edit"))
                        popup.menu.add(0, 1, 0, getString("remove"))
                        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                            override fun onMenuItemClick(item: MenuItem): Boolean {

                                if (item.itemId == 1){

                                    //remove this item
                                    Utils.removeSavedPlace(holder.layoutPosition)
                                    // The whole list is reloaded instead of removing one adapter
                                    // row, so adapter positions keep matching the indexes Utils
                                    // uses for later removals and edits.
                                    mAdapter.setNewData(Utils.getSavedPlaces())

                                } else {

                                    val fragment = FragmentAddSavedPlace.getInstance()

                                    val bundle = Bundle()
                                    // The edit flag, the item and its position are handed to the
                                    // add screen together; the position is the same index that was
                                    // just used to read the item from the adapter.
                                    bundle.putBoolean(getString(R.string.bundle_edit_saved_place), true)
                                    bundle.putSerializable(getString(R.string.bundle_saved_place), mAdapter.getItem(holder.layoutPosition))
                                    bundle.putInt(getString(R.string.bundle_saved_place_position), holder.layoutPosition)

                                    fragment.arguments = bundle

                                    val fm = activity?.supportFragmentManager
                                    // fm is forced non-null, so this throws if the fragment is no
                                    // longer attached to an activity when the menu item is chosen.
                                    val ft = fm!!.beginTransaction()
                                    ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                                    ft.replace(R.id.container, fragment)
                                    ft.addToBackStack(null)
                                    ft.commit()

                                }
                                return false

                            }
                        })
                        popup.show()

                    }
                })

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.saved_places)
        recyclerView.adapter = mAdapter

        val linearLayoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.layoutManager = linearLayoutManager

        val itemDecoration = DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(itemDecoration)


        val postButton = requireView().findViewById<ConstraintLayout>(R.id.saved_places_button)
        postButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // Unlike the edit path, no arguments are set here, so the new fragment gets no
                // edit flag, item or position.
                val fragment = FragmentAddSavedPlace.getInstance()

                val fm = activity?.supportFragmentManager
                val ft = fm!!.beginTransaction()
                ft.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_enter_backstack, R.anim.fragment_exit_backstack)
                ft.replace(R.id.container, fragment)
                ft.addToBackStack(null)
                ft.commit()

            }
        })


        //set the text
        val title = requireView().findViewById<TextView>(R.id.title)
        title.text = getString("add_saved_place")

        val info = requireView().findViewById<TextView>(R.id.sub_title)
        info.text = getString("add_saved_place_info")

        val newHeader = requireView().findViewById<TextView>(R.id.add_header)
        newHeader.text = getString("add_new_header")

        val yourSavedHeader = requireView().findViewById<TextView>(R.id.saved_places_header)
        yourSavedHeader.text = getString("saved_places_header")

        val menuToolbar = requireView().findViewById<MenuToolbar>(R.id.toolbar)
        // The toolbar shows a back arrow with the call control hidden, since this screen is
        // reached only by navigating forward from another one.
        menuToolbar.setMode(ToolbarMode.BACK)
        menuToolbar.setLogo(R.drawable.back_arrow)
        menuToolbar.setCallVisablility(false)
        menuToolbar.setTitle(getString("saved_places"))

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }



}
