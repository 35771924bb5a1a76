/*
 * Shows the filters screen from its layout and wires only the back arrow, which hands the press to
 * the host activity.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper

class Filters : Fragment() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filters, container, false)
    }

    /**
     * Builds the helpers from the fragment's context once the view exists, then attaches the
     * back-arrow listener; no data is loaded here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
    }

    /**
     * The back arrow is the only view given a listener, so nothing else on this screen reacts to
     * taps from this code.
     */
    private fun clickEvents() {
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }
}
