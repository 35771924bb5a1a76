/*
 * Creates a new user address or edits an existing one through the user-address endpoint. When an
 * "addressId" argument is present, the fragment fetches that address with a GET and fills the
 * form; otherwise the form starts blank. Coordinates, full address, street and area come back from
 * the location-picker activity through an activity-result launcher, which acts only while the
 * shared launch type is PICK_LOCATION. On submit, validation runs first, then a POST is sent,
 * carrying a "_method" PUT override when editing. Only a successful create leaves the screen.
 */
package digital.upbeat.tootee_user.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.PickLocation
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.Address.AddressResponse

import kotlinx.android.synthetic.main.fragment_add_update_address.*

import org.json.JSONObject

class AddUpdateAddress : Fragment() {

    /**
     * Registered in initializeUtilities and launched by the pick-location click listener; the
     * click handler needs it to be initialized first.
     */
    lateinit var launchActivity: ActivityResultLauncher<Intent>

    lateinit var preferencesHelper: PreferencesHelper
    lateinit var helperMethods: HelperMethods

    /**
     * Holds the last parsed server reply, from either the GET or the submit POST;
     * setAddressDetails checks isInitialized before reading it.
     */
    lateinit var addressResponse: AddressResponse

    /**
     * Empty until the picker returns or a loaded address fills them; addressValidation rejects the
     * form while either one is empty.
     */
    var latitude: String = ""
    var longitude: String = ""
    /**
     * Empty means create mode. A non-empty id sets the update title, triggers the GET, adds "/id"
     * to the URL and sends the PUT override.
     */
    var addressId = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_add_update_address, container, false)
    }

    /**
     * initializeUtilities runs first because it creates the helpers and the launcher that the
     * click listeners use.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities() {

        if (arguments != null){
            // The "" default keeps create mode when the key is absent.
            addressId = requireArguments().getString("addressId","")
        }

        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

        // The spinner position is the address_type value sent to the server and restored by
        // setSelection. House is 0, Apartment 1, Office 2 and Others 3, so reordering this list
        // changes what stored values mean.
        val spinnerList: MutableList<String?> = mutableListOf()
        spinnerList.add(getString(R.string.house))
        spinnerList.add(getString(R.string.apartment))
        spinnerList.add(getString(R.string.office))
        spinnerList.add(getString(R.string.others))

        val addressTypeSpinnerAdapter: ArrayAdapter<String?> = ArrayAdapter<String?>(requireContext(), android.R.layout.simple_spinner_dropdown_item, spinnerList)
        addressTypeSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        addressTypeSpinner.adapter = addressTypeSpinnerAdapter
        // In create mode nothing is fetched. In update mode the helpers above are already built,
        // which getAddressApi needs.
        if (addressId == "")
            actionBarTitle.text = getString(R.string.add_address)
        else{
            actionBarTitle.text = getString(R.string.update_address)
            getAddressApi()
        }

        // launch type PICK_LOCATION: returning from the location picker
        launchActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        {
            // Results are ignored unless the launch type is still PICK_LOCATION.
            if (GlobalData.launchType == GlobalData.PICK_LOCATION) {
                // The picker's Intent carries the location as string extras.
                val data: Intent? = it.data

                if (it.resultCode == Activity.RESULT_OK && data != null) {
                    // Latitude, longitude and address are read as required extras.
                    latitude = data.getStringExtra("latitude")!!
                    longitude = data.getStringExtra("longitude")!!

                    fullAddress.text = toEditable(data.getStringExtra("address")!!)
                    // Street and area are overwritten only when the picker supplies them;
                    // otherwise the typed text stays.
                    data.getStringExtra("thoroughfare")?.let {
                        streetName.text = toEditable(it)
                    }
                    data.getStringExtra("adminArea")?.let {
                        area.text = toEditable(it)
                    }

                }
            }

        }

    }

    private fun clickEvents() {


        // Back navigation is delegated to the host activity.
        navBack.setOnClickListener { requireActivity().onBackPressed() }

        pickCurrentLocationLayout.setOnClickListener {
            // Set before launching so the result callback accepts the returned location.
            GlobalData.launchType = GlobalData.PICK_LOCATION
            val intent = Intent(requireContext(), PickLocation::class.java)
            // Tells the picker which screen opened it.
            intent.putExtra("viaFrom","AddUpdateAddress")
            launchActivity.launch(intent)
        }

        // The request is sent only when every validation check passes.
        submitAddress.setOnClickListener {
            if (addressValidation())
                addUpdateAddressApi()
        }

    }

    private fun setAddressDetails() {
        // Guards the lateinit field, which is set only after a response has been parsed.
        if (this::addressResponse.isInitialized){
            latitude = addressResponse.data.latitude
            longitude = addressResponse.data.longitude

            fullAddress.text = toEditable(addressResponse.data.full_address)
            addressName.text = toEditable(addressResponse.data.address)
            area.text = toEditable(addressResponse.data.area)
            streetName.text = toEditable(addressResponse.data.street_name)
            try {
                // The server's address_type string is parsed back to a spinner index. A
                // non-numeric value throws NumberFormatException, which is caught, so the spinner
                // keeps its current selection.
                addressTypeSpinner.setSelection(addressResponse.data.address_type.toInt())
            } catch (e: Exception) { e.printStackTrace() }
            buildingNameNumber.text = toEditable(addressResponse.data.building_name)
            floorNumber.text = toEditable(addressResponse.data.floor_number)
            apartmentNumber.text = toEditable(addressResponse.data.apartment_number)
            specialMarks.text = toEditable(addressResponse.data.special_marks)
            phoneNumber.text = toEditable(addressResponse.data.mobile_number)
            landingNumber.text = toEditable(addressResponse.data.land_number)

        }
    }

    private fun addUpdateAddressApi() {

        // Every request carries the stored bearer token, the app language and a JSON Accept
        // header.
        val header: MutableMap<String, String> = LinkedHashMap()
        header["Authorization"] = "Bearer " + preferencesHelper.getToken()
        header["Accept-Language"] = preferencesHelper.getAppLang()
        header["Accept"] = "application/json"

        // Sent as form body fields. All text values are trimmed by toText.
        val params: MutableMap<String, String> = LinkedHashMap()
        params["full_address"] = toText(fullAddress)
        params["latitude"] = latitude
        params["longitude"] = longitude
        params["address"] = toText(addressName)
        params["area"] = toText(area)
        params["street_name"] = toText(streetName)
        // Sends the position index, so choosing "Office" sends "2".
        params["address_type"] = addressTypeSpinner.selectedItemPosition.toString()
        params["building_name"] = toText(buildingNameNumber)
        params["floor_number"] = toText(floorNumber)
        params["apartment_number"] = toText(apartmentNumber)
        params["special_marks"] = toText(specialMarks)
        params["mobile_number"] = toText(phoneNumber)
        params["land_number"] = toText(landingNumber)
        if (addressId != "")
            // The HTTP verb stays POST; the server is asked to treat the call as an update. With
            // id "15", the form posts to userAddress() + "/15".
            params["_method"] = "PUT"

        Log.d("userAddress",
            APIURL.userAddress() + when(addressId){ "" -> ""; else -> "/$addressId"} + " " + params
        )

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        // Create posts to the bare collection URL; update appends the id.
        val apiUrl = APIURL.userAddress() + when(addressId){ "" -> ""; else -> "/$addressId"}
        AndroidNetworking.post(apiUrl)
            .addHeaders(header)
            .addBodyParameter(params)
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {

                    helperMethods.dismissProgressDialog()
                    // The dialog is dismissed first, then UI work is skipped if the fragment's
                    // view has already been destroyed.
                    if (view == null) return
                    Log.d("userAddress", response.toString())
                    // Overwrites any address loaded earlier; only its message is used here.
                    addressResponse = Gson().fromJson(response.toString(), AddressResponse::class.java)
                    helperMethods.showToastMessage(addressResponse.message)
                    // Create mode returns to the previous screen. Update mode stays open and shows
                    // only the toast.
                    if (addressId == "")
                        requireActivity().onBackPressed()

                }

                override fun onError(error: ANError) {

                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("userAddress", error.errorBody.toString())
                    // helperMethods parses the error body. A token rejected by
                    // checkTokenValidation closes the whole activity; any other error is shown in
                    // an alert with the server message.
                    val errResponse = helperMethods.errorResponse(error)
                    //if token is expired or token is invalid the activity is finished.
                    if (helperMethods.checkTokenValidation(errResponse.status_code, errResponse.message)){
                        requireActivity().finish()
                    }else{
                        helperMethods.AlertPopup(getString(R.string.alert), errResponse.message)
                    }

                }
            })

    }

    private fun getAddressApi() {

        val header: MutableMap<String, String> = LinkedHashMap()
        header["Authorization"] = "Bearer " + preferencesHelper.getToken()
        header["Accept-Language"] = preferencesHelper.getAppLang()
        header["Accept"] = "application/json"

        // Left empty, so the GET adds no query string and only the id in the path selects the
        // address.
        val params: MutableMap<String, String> = LinkedHashMap()

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        val apiUrl = APIURL.userAddress() + "/$addressId"
        Log.d("userAddress", apiUrl + params)
        AndroidNetworking.get(apiUrl)
            .addHeaders(header)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build().getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {

                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("userAddress", response.toString())
                    addressResponse = Gson().fromJson(response.toString(), AddressResponse::class.java)
                    // Fills every form field from the parsed response.
                    setAddressDetails()

                }

                override fun onError(error: ANError) {

                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("userAddress", error.errorBody.toString())
                    val errResponse = helperMethods.errorResponse(error)
                    //if token is expired or token is invalid the activity is finished.
                    if (helperMethods.checkTokenValidation(errResponse.status_code, errResponse.message)){
                        requireActivity().finish()
                    }else{
                        helperMethods.AlertPopup(getString(R.string.alert), errResponse.message)
                    }

                }
            })

    }

    /**
     * Checks run in a fixed order: location, then the required fields in form order, then the
     * phone format, then connectivity last. The first failure shows its own message and returns
     * false. Address name, special marks and landline are not checked, so they may be sent empty.
     */
    private fun addressValidation(): Boolean{

        if (latitude.isEmpty() || longitude.isEmpty()){
            helperMethods.showToastMessage(getString(R.string.pick_select_location_from_google_map))
            return false
        }

        if (toText(fullAddress).isEmpty()){
            helperMethods.showToastMessage(getString(R.string.please_enter_full_address))
            return false
        }
        else if (toText(area).isEmpty()){
            helperMethods.showToastMessage(getString(R.string.please_enter_area))
            return false
        }
        else if (toText(streetName).isEmpty()){
            helperMethods.showToastMessage(getString(R.string.please_enter_street_name))
            return false
        }
        else if (toText(buildingNameNumber).isEmpty()){
            helperMethods.showToastMessage(getString(R.string.please_enter_building_name_or_number))
            return false
        }
        else if (toText(floorNumber).isEmpty()){
            helperMethods.showToastMessage(getString(R.string.please_enter_floor_number))
            return false
        }
        else if (toText(apartmentNumber).isEmpty()){
            helperMethods.showToastMessage(getString(R.string.please_enter_apartment_number))
            return false
        }
        else if (!helperMethods.isValidMobile(toText(phoneNumber))){
            helperMethods.showToastMessage(getString(R.string.please_enter_valid_phone_number))
            return false
        }
        else if (!helperMethods.isConnectingToInternet()) {
            helperMethods.AlertPopup(getString(R.string.internet_connection_failed), getString(R.string.please_check_your_internet_connection_and_try_again))
            return false
        } else
            return true

    }

    private fun toEditable(text: String): Editable {
        // EditText.text needs an Editable, so plain strings are wrapped through the shared
        // factory.
        return Editable.Factory.getInstance().newEditable(text)
    }

    private fun toText(editText: EditText): String {
        // Trimming makes whitespace-only input count as empty in validation, and values are
        // submitted without surrounding spaces.
        return editText.text.toString().trim()
    }

}
