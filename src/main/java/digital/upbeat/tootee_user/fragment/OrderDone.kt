/*
 * Confirms a finished order and sends the user onward. The "Order" button, the "Continue shopping"
 * button and the hardware back key each restart HostPage in a new task. Each one clears the
 * existing task and finishes the current activity. The "page" extra tells HostPage which section
 * to open: "Order" for the order button, and "Home" for both continue shopping and back.
 */
package digital.upbeat.tootee_user.fragment

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.HostPage
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import kotlinx.android.synthetic.main.fragment_order_done.view.*

class OrderDone : Fragment() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_done, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
    }

    fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

    }

    private fun clickEvents() {

        requireView().orderBtn.setOnClickListener {
            val intent = Intent(requireContext(), HostPage::class.java)
            intent.putExtra("page", "Order")
            // Clearing the task removes every earlier activity, so pressing back from HostPage
            // cannot return to the finished order flow.
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            requireActivity().finish()
        }
        requireView().continueShoppingBtn.setOnClickListener {
            val intent = Intent(requireContext(), HostPage::class.java)
            intent.putExtra("page", "Home")
            intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            requireActivity().finish()
        }

        // The root view must be focusable in touch mode and hold focus, otherwise key events never
        // reach its OnKeyListener.
        requireView().isFocusableInTouchMode = true
        requireView().requestFocus()
        // Reacts only to ACTION_UP of the back key, so each press fires once. Returning true
        // consumes the event, while other keys return false and pass through. Back behaves the
        // same as continue shopping.
        requireView().setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                // Handle back button click here
                val intent = Intent(requireContext(), HostPage::class.java)
                intent.putExtra("page", "Home")
                intent.flags =
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                requireActivity().finish()
                true
            } else {
                false
            }
        }
    }
}
