/*
 * Shows the signed-in user's profile, lets them edit names, email, phone, country and city and a
 * profile picture, and saves changes to the server. On view creation the helpers and click
 * handlers are set up, then the shared country list in GlobalData is fetched once if empty;
 * setUserDetails runs only after that list exists because it builds both spinners from it. Picking
 * an image and pressing Save both validate the form, then call updateProfile, which sends a
 * multipart request with the form fields and the last chosen image. A successful response replaces
 * the stored login user in PreferencesHelper.
 */
package digital.upbeat.tootee_user.fragment

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.hbb20.CountryCodePicker

import digital.upbeat.tootee_merchant.model_classes.Country.CountryResponse
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.ChangePassword
import digital.upbeat.tootee_user.activity.SignIn
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.LogIn.LogInResponse

import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap

import org.json.JSONObject

class Profile : Fragment() {

    /**
     * Set in initializeUtilities; every other method relies on these, so they must be set before
     * clickEvents or any API call runs.
     */
    lateinit var preferencesHelper: PreferencesHelper
    lateinit var helperMethods: HelperMethods
    /**
     * Null until an image is chosen; while null, updateProfile sends no image part, and once set
     * it stays set for later saves.
     */
    var profileFile:File?=null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }
    /**
     * Order matters: helpers must exist before click handlers and the countries request use them.
     * When the country list is already cached, the form is filled at once with no network call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.initializeUtilities()
        this.clickEvents()
        if(GlobalData.countryArrayList.isEmpty()){
            this.callCountriesApi()
        }
        else{
            this.setUserDetails()
        }
    }

    /**
     * The launcher is registered here, during onViewCreated and so before the fragment reaches
     * STARTED, as the Activity Result API requires.
     */
    private fun initializeUtilities(){
        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())
        // Handles images picked from the gallery or taken with the camera
        launchActivity = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (GlobalData.launchType == GlobalData.PICK_IMAGE_GALLERY) {
                val data = result.data
                if (result.resultCode == RESULT_OK && data != null) {
                    // Multiple selections arrive in clipData and a single pick in data; both are
                    // turned into a list of files for addImageFile.
                    if (data.clipData != null) {
                        val galleryImageList =
                            ArrayList<File>()
                        val count = data.clipData!!.itemCount
                        for (i in 0 until count) {
                            val imageUri = data.clipData!!.getItemAt(i).uri
                            val fileLocation = helperMethods.getFilePath(imageUri)
                            if (fileLocation == null) {
                                helperMethods.showToastMessage(getString(R.string.could_not_get_image))
                                // A single unresolved path ends the whole callback, so none of the
                                // batch is applied, not even the files already resolved.
                                return@registerForActivityResult
                            }
                            val file = File(fileLocation)
                            galleryImageList.add(file)
                        }
                        addImageFile(galleryImageList)
                    } else if (data.data != null) {
                        val galleryImageList =
                            ArrayList<File>()
                        val imageurl = data.data!!
                        val fileLocation = helperMethods.getFilePath(imageurl)
                        if (fileLocation == null) {
                            helperMethods.showToastMessage(getString(R.string.could_not_get_image))
                            return@registerForActivityResult
                        }
                        val imageFile = File(fileLocation)
                        galleryImageList.add(imageFile)
                        addImageFile(galleryImageList)
                    }
                }
            } else if (GlobalData.launchType == GlobalData.PICK_IMAGE_CAMERA) {
                val data = result.data
                val cameraImageList =
                    ArrayList<File>()
                if (result.resultCode == RESULT_OK && data != null) {
                    // The camera result is read as a Bitmap under the extras key data. It is
                    // turned into a Uri and then a file path, so it follows the same addImageFile
                    // route as gallery picks; a missing extras bundle throws here.
                    val bitmap = data.extras!!["data"] as Bitmap
                    val imageUri = helperMethods.getImageUriFromBitmap(bitmap)
                    val fileLocation = helperMethods.getFilePath(imageUri)
                    if (fileLocation == null) {
                        helperMethods.showToastMessage(getString(R.string.could_not_get_image))
                        return@registerForActivityResult
                    }
                    val imageFile = File(fileLocation)
                    cameraImageList.add(imageFile)
                    addImageFile(cameraImageList)
                }
            }
        }
    }
    lateinit var launchActivity: ActivityResultLauncher<Intent>

    /**
     * For each file in turn it becomes profileFile, is shown in the image view and triggers an
     * upload, so with several files the last one is what remains on screen and in profileFile.
     */
    private fun addImageFile(arrayFile: ArrayList<File>) {
        for (imageFile in arrayFile) {
            profileFile = imageFile
            requireView().findViewById<ImageView>(R.id.profileImage).setImageURI(Uri.fromFile(profileFile))
            updateProfile()
        }
    }
    private fun clickEvents(){
        // ChangePassword is opened with page set to Profile and an empty phone extra.
        requireView().findViewById<ImageView>(R.id.changePasswordIcon).setOnClickListener {
            val intent = Intent(requireContext(), ChangePassword::class.java)
            intent.putExtra("page", "Profile")
            intent.putExtra("phone", "")
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.signInBtn).setOnClickListener { startActivity(Intent(context, SignIn::class.java)) }
        // Validation runs before the picker opens because a picked image uploads at once through
        // addImageFile without being checked again.
        requireView().findViewById<ImageView>(R.id.profileImage).setOnClickListener {
            if(updateProfileValidation()){
                helperMethods.showGetImageFilePopup(requireActivity(), launchActivity, false, false)
            }
        }
        requireView().findViewById<TextView>(R.id.saveBtn).setOnClickListener {
            if(updateProfileValidation()){
                updateProfile()
            }
        }
    }
    /**
     * Checks run in a fixed order and stop at the first failure with one message: first name, last
     * name, email, phone, then connectivity. Fields are trimmed by toText, so whitespace-only
     * names count as empty.
     */
    private fun updateProfileValidation():Boolean{
        if(requireView().findViewById<EditText>(R.id.firstName).toText().isEmpty()){
            helperMethods.showToastMessage(getString(R.string.enter_your_first_name))
            return false
        }
        if(requireView().findViewById<EditText>(R.id.lastName).toText().isEmpty()){
            helperMethods.showToastMessage(getString(R.string.enter_your_last_name))
            return false
        }
        if(!helperMethods.isvalidEmail(requireView().findViewById<EditText>(R.id.emailAddress).toText())){
            helperMethods.showToastMessage(getString(R.string.enter_valid_email_address))
            return false
        }
        // The phone is checked as the picker's code with plus followed by the typed number, the
        // same string updateProfile sends as phone.
        if(!helperMethods.isValidMobile(requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus+requireView().findViewById<EditText>(R.id.phoneNumber).toText())){
            helperMethods.showToastMessage(getString(R.string.enter_valid_phone_number))
            return false
        }
        if(!helperMethods.isConnectingToInternet()){
            helperMethods.AlertPopup(getString(R.string.internet_connection_failed), getString(R.string.please_check_your_internet_connection_and_try_again))
            return false
        }
        return true
    }
    /**
     * A logged-out user sees emptyLayout with the sign-in button instead of the form. For a
     * logged-in user every field and both spinners are filled from the stored user and
     * GlobalData.countryArrayList.
     */
    private fun setUserDetails(){
        if (preferencesHelper.isUserLogIn()) {
            val logInUser = preferencesHelper.getLogInUser()
            helperMethods.loadImage(logInUser.image, requireView().findViewById<ImageView>(R.id.profileImage))
            requireView().findViewById<EditText>(R.id.firstName).text = logInUser.first_name.toEditable()
            requireView().findViewById<EditText>(R.id.lastName).text = logInUser.last_name.toEditable()
            requireView().findViewById<EditText>(R.id.emailAddress).text = logInUser.email.toEditable()
            if(logInUser.phone_code.isNotEmpty()){
                requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker).setCountryForPhoneCode(logInUser.phone_code.toInt())
            }
            // The stored phone holds the code plus the number, so the code is stripped for the
            // input. With phone_code "+44" and phone "+447700900123" the field shows "7700900123".
            requireView().findViewById<TextInputEditText>(R.id.phoneNumber).text = logInUser.phone.replace(logInUser.phone_code, "").toEditable()
            // For social logins, a phone or email already present is locked, and its background is
            // greyed out.
            if(logInUser.login_type=="social_login"){
                if(logInUser.phone.isNotEmpty()){
                    requireView().findViewById<TextInputEditText>(R.id.phoneNumber).apply { isEnabled = false }
                    requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker).apply { setCcpClickable(false) }
                    requireView().findViewById<LinearLayout>(R.id.phoneLayout).apply { setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.ach_white_dark)) }
                    requireView().findViewById<TextInputEditText>(R.id.phoneNumber).apply { setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.ach_white_dark)) }
                }

                if(logInUser.email.isNotEmpty()){
                    requireView().findViewById<LinearLayout>(R.id.emailAddressLayout).apply { setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.ach_white_dark)) }
                    requireView().findViewById<EditText>(R.id.emailAddress).apply { isEnabled = false }
                }
            }
            // countryPos stays 0 when no country id matches, and with repeated ids the last match
            // wins.
            var countryPos = 0
            val countryNames = ArrayList<String>()
            for (i in GlobalData.countryArrayList.indices){
                countryNames.add(GlobalData.countryArrayList[i].name)
                if(logInUser.country_id==GlobalData.countryArrayList[i].id){
                    countryPos = i
                }
            }
            val cAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, countryNames)
            cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.countrySpinner).adapter = cAdapter
            requireView().findViewById<Spinner>(R.id.countrySpinner).setSelection(countryPos)
            var cityPos = 0
            val citiesList = ArrayList<String>()
            if(GlobalData.countryArrayList.isNotEmpty()){
                // selectedItemPosition here is the countryPos just set with setSelection, so the
                // cities come from the user's country. For example, countryPos 2 reads
                // countryArrayList[2].cities. The isNotEmpty guard leaves the city list empty when
                // no countries are loaded.
                for (i in GlobalData.countryArrayList[requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItemPosition].cities.indices){
                    citiesList.add(GlobalData.countryArrayList[requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItemPosition].cities[i].name)
                    if(logInUser.city_id==GlobalData.countryArrayList[requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItemPosition].cities[i].id){
                        cityPos = i
                    }
                }
            }
            val ctAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, citiesList)
            ctAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.citySpinner).adapter = ctAdapter
            requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(cityPos)
            // The listener is attached after both spinners are filled. Each country change
            // rebuilds the city adapter, so the city selection falls back to the first item.
            requireView().findViewById<Spinner>(R.id.countrySpinner).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if(position>-1){
                        val citiesList = ArrayList<String>()
                        for (i in GlobalData.countryArrayList[position].cities.indices){
                            citiesList.add(GlobalData.countryArrayList[position].cities[i].name)
                        }
                        val ctAdapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_spinner_dropdown_item, citiesList)
                        ctAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                        requireView().findViewById<Spinner>(R.id.citySpinner).adapter = ctAdapter
                        // The first event, fired once the spinner is laid out, keeps the user's city.
                        if(position==countryPos) requireView().findViewById<Spinner>(R.id.citySpinner).setSelection(cityPos)
                    }
                }
                override fun onNothingSelected(adapterView: AdapterView<*>?) {}
            }
            // The password-change row appears only for normal_login users; any other login type
            // hides it.
            if(logInUser.login_type=="normal_login"){
                requireView().findViewById<LinearLayout>(R.id.passwrodLayout).visibility = View.VISIBLE
            }
            else{
                requireView().findViewById<LinearLayout>(R.id.passwrodLayout).visibility = View.GONE
            }
            requireView().findViewById<LinearLayout>(R.id.profileLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
        }
        else{
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.profileLayout).visibility = View.GONE
        }
    }
    /**
     * The country list is fetched without query parameters and stored in GlobalData, where later
     * views of this fragment reuse it. Only a successful response goes on to fill the form.
     */
    private fun callCountriesApi(){
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer "+preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"
        val params: MutableMap<String, String> = LinkedHashMap()
        Log.d("countries", APIURL.countries() + " " + params)
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.countries())
                .addHeaders(headers)
                .addQueryParameter(params)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        helperMethods.dismissProgressDialog()
                        // The dialog is dismissed before this check, so it closes even when the
                        // fragment's view is gone. Without the check, requireView in
                        // setUserDetails would throw.
                        if (view == null) return
                        Log.d("countries", response.toString())
                        val countryResponse = Gson().fromJson(response.toString(), CountryResponse::class.java)
                        GlobalData.countryArrayList = countryResponse.data
                        setUserDetails()
                    }
                    override fun onError(anError: ANError) {
                        helperMethods.dismissProgressDialog()
                        if (view == null) return
                        Log.d("countries", anError.errorBody.toString())
                        val generalResponse = helperMethods.errorResponse(anError)
                        // When checkTokenValidation returns true, the hosting activity is finished
                        // instead of showing the alert.
                        if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message)) {
                            requireActivity().finish()
                        } else {
                            helperMethods.AlertPopup(getString(R.string.alert), generalResponse.message)
                        }
                    }
                })
    }
    /**
     * The request is a multipart upload to the update URL with the stored user's id appended. The
     * _method field carries PUT in the form body.
     */
    private fun updateProfile(){
        val headers: MutableMap<String, String> = LinkedHashMap()
        headers["Authorization"] = "Bearer "+preferencesHelper.getToken()
        headers["Accept-Language"] = preferencesHelper.getAppLang()
        headers["Accept"] = "application/json"
        val params: MutableMap<String, String> = LinkedHashMap()
        val fileParams: MutableMap<String, File> = LinkedHashMap()
        params["type"] = "user"
        params["first_name"] = requireView().findViewById<EditText>(R.id.firstName).toText()
        params["last_name"] = requireView().findViewById<EditText>(R.id.lastName).toText()
        params["phone_code"] = requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus
        // The phone is sent as code plus number, such as "+44" and "7700900123" giving
        // "+447700900123". setUserDetails strips the code off again when the form is refilled.
        params["phone"] = requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus + requireView().findViewById<EditText>(R.id.phoneNumber).toText()
        params["email"] = requireView().findViewById<EditText>(R.id.emailAddress).toText()
        // Both ids are looked up by spinner position, so the country list must be loaded and both
        // spinners must have a selection. For example, country position 2 and city position 0 send
        // countryArrayList[2].id and countryArrayList[2].cities[0].id.
        params["country_id"] = GlobalData.countryArrayList[requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItemPosition].id
        params["city_id"] = GlobalData.countryArrayList[requireView().findViewById<Spinner>(R.id.countrySpinner).selectedItemPosition].cities[requireView().findViewById<Spinner>(R.id.citySpinner).selectedItemPosition].id
        params["_method"] = "PUT"
        // The image part is added only when a picture has been chosen; profileFile is not cleared
        // afterwards, so later saves send it again.
        if(profileFile!=null){
            fileParams["image"] = profileFile!!
        }
        Log.d("update", APIURL.update() + "/"+preferencesHelper.getLogInUser().id+" " + params)
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.upload(APIURL.update() + "/"+preferencesHelper.getLogInUser().id)
                .addHeaders(headers)
                .addMultipartParameter(params)
                .addMultipartFile(fileParams)
                .setPriority(Priority.HIGH)
                .build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject) {
                        helperMethods.dismissProgressDialog()
                        if (view == null) return
                        Log.d("update", response.toString())
                        val logInResponse = Gson().fromJson(response.toString(), LogInResponse::class.java)
                        helperMethods.showToastMessage(logInResponse.message)
                        // The stored login user is replaced with the server's copy, which
                        // setUserDetails reads the next time the view is built.
                        preferencesHelper.setLogInUser(logInResponse.data)
                    }
                    override fun onError(anError: ANError) {
                        helperMethods.dismissProgressDialog()
                        if (view == null) return
                        Log.d("update", anError.errorBody.toString())
                        val errorResponse = helperMethods.errorResponse(anError)
                        // Token failures close the activity the same way as in callCountriesApi;
                        // other errors show the server message in an alert.
                        if (helperMethods.checkTokenValidation(errorResponse.status_code, errorResponse.message)) {
                            requireActivity().finish()
                        } else {
                            helperMethods.AlertPopup(getString(R.string.alert), errorResponse.message)
                        }
                    }
                })
    }
    /**
     * Wraps a String so it can be assigned to an EditText's text.
     */
    private fun String.toEditable(): Editable =  Editable.Factory.getInstance().newEditable(this)
    /**
     * Reads an EditText trimmed, which every validation check and request field in this class
     * uses.
     */
    private fun EditText.toText():String{return this.text.toString().trim()}

}
