package digital.upbeat.tootee_user.activity

import android.os.Bundle
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Cart
import digital.upbeat.tootee_user.fragment.Home
import digital.upbeat.tootee_user.fragment.More
import digital.upbeat.tootee_user.fragment.Offers
import digital.upbeat.tootee_user.fragment.Orders
import digital.upbeat.tootee_user.fragment.Profile
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.utils.BaseCompatActivity

/**
 * Hosts every fragment in frameContainer under a bottom bar of five tabs. Back pops the fragment
 * back stack, then finishes (AppCompat's own back handling).
 */
class HostPage : BaseCompatActivity() {

    private lateinit var tabs: List<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_host_page)
        initializeUtilities()
        clickEvents()
        if (savedInstanceState == null) {
            openTab(R.id.homeTab, Home())
            // "Order" opens Orders above Home, so its back button returns to Home. Both transactions
            // allow reordering, so Home is only created on that back, not started and dropped at once.
            if (intent.getStringExtra("page") == "Order") {
                supportFragmentManager.beginTransaction().setReorderingAllowed(true)
                    .replace(R.id.frameContainer, Orders()).addToBackStack("Orders").commit()
            }
        }
    }

    private fun initializeUtilities() {
        tabs = listOf(
            findViewById(R.id.homeTab), findViewById(R.id.offersTab), findViewById(R.id.cartTab),
            findViewById(R.id.profileTab), findViewById(R.id.moreTab)
        )
        findViewById<TextView>(R.id.hostCartCount).text =
            GlobalData.cartDetailsResponse.data.items.size.toString()
    }

    private fun clickEvents() {
        findViewById<TextView>(R.id.homeTab).setOnClickListener { openTab(R.id.homeTab, Home()) }
        findViewById<TextView>(R.id.offersTab).setOnClickListener { openTab(R.id.offersTab, Offers()) }
        findViewById<TextView>(R.id.cartTab).setOnClickListener { openTab(R.id.cartTab, Cart()) }
        findViewById<TextView>(R.id.profileTab).setOnClickListener { openTab(R.id.profileTab, Profile()) }
        findViewById<TextView>(R.id.moreTab).setOnClickListener { openTab(R.id.moreTab, More()) }
    }

    // A tab starts its own history: the back stack is cleared before its fragment goes in.
    private fun openTab(tabId: Int, fragment: Fragment) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().setReorderingAllowed(true).replace(R.id.frameContainer, fragment).commit()
        for (tab in tabs) {
            val colour = if (tab.id == tabId) R.color.colorPrimary else R.color.gray
            tab.setTextColor(ContextCompat.getColor(this, colour))
        }
    }
}
