/*
 * Shows saved addresses as rows, each with a label for its type and the address fields joined into
 * one line. Every tap is routed through the Addresses fragment. A row tap opens PlaceOrder only
 * when that fragment's page is "Cart". Edit opens AddUpdateAddress with the address id. Delete
 * hands the Address to addresses.deleteAddress. Both screen changes replace the content of
 * frameContainer and push onto the back stack, so Back returns to this list.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.AddUpdateAddress
import digital.upbeat.tootee_user.fragment.Addresses
import digital.upbeat.tootee_user.fragment.PlaceOrder
import digital.upbeat.tootee_user.model_classes.Address.Address
import digital.upbeat.tootee_user.view_holder.AddressViewHolder

import java.util.ArrayList

/**
 * addresses is the hosting fragment; it supplies page, addNote, the activity's fragment manager
 * and deleteAddress.
 */
class AddressAdapter(
    val context: Context,
    private val addresses: Addresses,
    var addressArrayList: ArrayList<Address>
) : RecyclerView.Adapter<AddressViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder {
        return AddressViewHolder(
            LayoutInflater.from(context).inflate(R.layout.my_address_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return addressArrayList.size
    }

    override fun onBindViewHolder(holder: AddressViewHolder, position: Int) {

        try {
            // address_type is a numeric string, and codes 0 to 3 map to house, apartment, office
            // and others. Any other number sets no text. A non-numeric value throws
            // NumberFormatException, which the catch logs, so the address line and listeners below
            // still bind.
            when (addressArrayList[position].address_type.toInt()) {
                0 -> {
                    holder.addressName.text = context.getText(R.string.house)
                }
                1 -> {
                    holder.addressName.text = context.getText(R.string.apartment)
                }
                2 -> {
                    holder.addressName.text = context.getText(R.string.office)
                }
                3 -> {
                    holder.addressName.text = context.getText(R.string.others)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The six fields are joined with ", " in fixed order, apartment first; for example "12",
        // "3", "Tower A", "Marina", "Main St" and "City" give "12, 3, Tower A, Marina, Main St,
        // City".
        holder.fullAddress.text =
            addressArrayList[position].apartment_number + ", " +
                    addressArrayList[position].floor_number + ", " +
                    addressArrayList[position].building_name + ", " +
                    addressArrayList[position].area + ", " +
                    addressArrayList[position].street_name + ", " +
                    addressArrayList[position].full_address

        holder.addressLayout.setOnClickListener {

            // The tap selects an address only when the list was opened from the cart; on any other
            // page it does nothing.
            if (addresses.page == "Cart") {

                val placeOrder = PlaceOrder()

                val bundle = Bundle()
                // The whole Address goes to PlaceOrder as Gson JSON under "address", and the
                // fragment's addNote value is passed on unchanged under "addNote".
                bundle.putString("address", Gson().toJson(addressArrayList[position]))
                bundle.putString("addNote", addresses.addNote)
                placeOrder.arguments = bundle

                // The four animations are enter, exit, pop-enter and pop-exit; addToBackStack lets
                // Back reverse the replace.
                addresses.requireActivity().supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(
                        R.anim.sliding_in_left,
                        R.anim.sliding_out_right,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                    )
                    .replace(R.id.frameContainer, placeOrder)
                    .addToBackStack("PlaceOrder")
                    .commit()
            }
        }

        holder.editAddress.setOnClickListener {
            val addUpdateAddress = AddUpdateAddress()
            val bundle = Bundle()
            // Only the id is passed, so AddUpdateAddress gets no other field of the address from
            // here.
            bundle.putString("addressId", addressArrayList[position].id)
            addUpdateAddress.arguments = bundle

            addresses.requireActivity().supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                .replace(R.id.frameContainer, addUpdateAddress)
                .addToBackStack("AddUpdateAddress")
                .commit()

        }

        holder.deleteAddress.setOnClickListener {
            // Removal is left to the fragment; this adapter does not take the row out of
            // addressArrayList itself.
            addresses.deleteAddress(addressArrayList[position])
        }
    }
}
