package com.peldafen.passenger.fragments

import com.peldafen.passenger.base.BaseFragment

/**
 * The card validation screen a metered card ride would open before booking. Its only caller in
 * FragmentSummary.orderRide sits behind a condition that never holds, so nothing shows it.
 */
class ThreeDSSetupFragment : BaseFragment() {
    companion object {
        /**
         * Every read of instance builds a new fragment; none is shared.
         */
        val instance: ThreeDSSetupFragment
            get() = ThreeDSSetupFragment()
    }
}
