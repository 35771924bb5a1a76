/*
 * Shows two order lists, current and past, in a ViewPager driven by a TabLayout whose tabs use
 * custom inflated views. onViewCreated runs setup in a fixed order: first the helpers and the two
 * tab views are created, then the back button and tab-selection listener are wired, then the
 * adapter is attached and the custom views are placed on the tabs. The two tab views are shared by
 * the listener and the setup code. Their label colour marks the selected tab: black for the
 * selected one, warm grey for the other.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.adapter.TabViewPagerAdapter
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper

class Orders : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    /**
     * Order matters here: tabInitialize reads tabOne and tabTwo directly, so calling it before
     * initializeUtilities would throw UninitializedPropertyAccessException on the lateinit fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
        tabInitialize()
    }

    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    fun initializeUtilities() {
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        // Inflated with a null parent because TabLayout takes them later through setCustomView;
        // both use tab_item and differ only in the text set in tabInitialize.
        tabOne = layoutInflater.inflate(R.layout.tab_item, null)
        tabTwo = layoutInflater.inflate(R.layout.tab_item, null)
    }

    fun clickEvents() {
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener {
            requireActivity().onBackPressed()
        }
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let {
                        // Only positions 0 and 1 are handled, matching the two pages added in
                        // tabInitialize; any other position leaves the colours as they were.
                        if (it.position == 0) {
                            tabOne.findViewById<TextView>(R.id.tabItemText).setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.black)
                            )
                            tabTwo.findViewById<TextView>(R.id.tabItemText).setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.warm_grey)
                            )
                        } else if (it.position == 1) {
                            tabOne.findViewById<TextView>(R.id.tabItemText).setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.warm_grey)
                            )
                            tabTwo.findViewById<TextView>(R.id.tabItemText).setTextColor(
                                ContextCompat.getColor(requireContext(), R.color.black)
                            )
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

            })
    }

    private lateinit var tabTwo: View
    private lateinit var tabOne: View

    private fun tabInitialize() {
        tabOne.findViewById<TextView>(R.id.tabItemText).text = getString(R.string.current_orders)
        tabTwo.findViewById<TextView>(R.id.tabItemText).text = getString(R.string.past_orders)
        var adapter = TabViewPagerAdapter(childFragmentManager)
        // Titles are empty because the custom tab views carry the labels; setupWithViewPager makes
        // one tab per page in the order added, so CurrentOrders is tab 0 and PastOrders is tab 1.
        adapter.addFrag(CurrentOrders(), "")
        adapter.addFrag(PastOrders(), "")
        requireView().findViewById<ViewPager>(R.id.orderViewpager).adapter = adapter
        requireView().findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(requireView().findViewById<ViewPager>(R.id.orderViewpager))
        // Custom views go on only after setupWithViewPager has created the tabs; getTabAt returns
        // null for a missing tab, and the ?. then skips it.
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.setCustomView(tabOne)
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.setCustomView(tabTwo)
        // Starting colours match tab 0 being selected, the same scheme the listener applies for
        // position 0.
        tabOne.findViewById<TextView>(R.id.tabItemText).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.black
            )
        )
        tabTwo.findViewById<TextView>(R.id.tabItemText).setTextColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.warm_grey
            )
        )
    }
}
