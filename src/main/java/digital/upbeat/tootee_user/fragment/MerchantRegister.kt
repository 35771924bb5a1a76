/*
 * Runs the merchant sign-up screen. It collects personal details, a password, a phone number, a
 * category with sub-categories, a country and city, ID and registration numbers, and three
 * document files. When the view is created it loads the category and country lists from the server
 * and builds the spinners from them. Registering takes two steps: after validation, a verify call
 * sends the email and phone and opens ActivateAccount through the shared result launcher; when
 * that returns OK, a multipart register call uploads all fields and files. The three file fields
 * and uploadType form shared state: upload taps set uploadType, the launcher callback stores the
 * picked file in the matching field, and setUploadedFile redraws the previews from those fields.
 */
package digital.upbeat.tootee_user.fragment

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.devstune.searchablemultiselectspinner.SearchableItem
import com.devstune.searchablemultiselectspinner.SearchableMultiSelectSpinner
import com.devstune.searchablemultiselectspinner.SelectionCompleteListener
import com.google.gson.Gson
import com.hbb20.CountryCodePicker

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.ActivateAccount
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.ParentWithSubCategory.Category
import digital.upbeat.tootee_user.model_classes.ParentWithSubCategory.Country
import digital.upbeat.tootee_user.model_classes.ParentWithSubCategory.ParentWithSubCategoryResponse
import digital.upbeat.tootee_user.utils.alertActionClickListner

import java.io.File
import java.util.ArrayList
import java.util.LinkedHashMap

import org.json.JSONObject

class MerchantRegister : Fragment() {

    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * True while the password is shown as plain text. The eye icon toggles it, and
     * initializeUtilities reapplies it whenever the view is built again.
     */
    var eyeVisible = false

    /**
     * Set only from a PICK_LOCATION result in the launcher callback. Until then they hold empty
     * strings.
     */
    var latitude = ""
    var longitude = ""
    var locationAddress = ""

    lateinit var launchActivity: ActivityResultLauncher<Intent>
    /**
     * A null field means no document has been chosen for that slot. Each non-null field gets a
     * preview, and registerValidation requires all three before verification can start.
     */
    var emirateIdFrontFile: File? = null
    var emirateIdBackFile: File? = null
    var commercialLicenseFile: File? = null

    /**
     * Names the slot that the next picked file fills: "EmirateIdFront", "EmirateIdBack" or
     * "CommercialLicense". Any other value, including the initial empty string, makes
     * addUploadedFile store nothing, though it still redraws.
     */
    var uploadType = ""

    /**
     * Both lists are replaced whole by the parentWithSubCategories response. Spinner positions
     * index straight into them, so each adapter must be built in the same order as its list.
     */
    var countryArrayList = ArrayList<Country>()
    var categoryArrayList = ArrayList<Category>()
    /**
     * subCategoryArrayList holds the items offered in the multi-select dialog and is rebuilt on
     * each main-category selection. subCategorySelectedArrayList holds the codes of the chosen
     * items, which are sent to the register call as a JSON array.
     */
    var subCategoryArrayList = ArrayList<SearchableItem>()
    var subCategorySelectedArrayList = ArrayList<String>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Only inflates the layout. Every other method looks views up through requireView, so none
        // of them may run before this returns.
        return inflater.inflate(R.layout.fragment_merchant_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initializeUtilities must run first because the click handlers use helperMethods and
        // launchActivity, which are created there.
        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities() {

        helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())


        // On a fresh fragment all three fields are null, so this hides every preview and shows
        // both upload icons. When the view is rebuilt after a back-stack return, the fields still
        // hold their files and the previews come back.
        setUploadedFile()

        // One launcher serves every result this screen starts. GlobalData.launchType says which
        // kind of result is arriving, so it must be set before each launch: REGISTER_VERIFICATION
        // is the return from ActivateAccount, PICK_IMAGE_GALLERY a picked file and
        // PICK_IMAGE_CAMERA a camera capture. Registering from onViewCreated happens before the
        // fragment is started, as the Activity Result API requires.
        launchActivity =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (GlobalData.launchType == GlobalData.REGISTER_VERIFICATION) {
                    // Only RESULT_OK with a non-null data Intent continues to the register call.
                    // Any other return leaves the form as it was, so the user can press register
                    // again.
                    val data = result.data
                    if (result.resultCode == Activity.RESULT_OK && data != null) {
                        callRegisterApi()
                    }
                } else if (GlobalData.launchType == GlobalData.PICK_LOCATION) {
                    val data = result.data
                    if (result.resultCode == Activity.RESULT_OK && data != null) {

                        // The picked location arrives as three string extras, which are copied
                        // into the fields declared above.
                        latitude = data.getStringExtra("latitude")!!
                        longitude = data.getStringExtra("longitude")!!
                        locationAddress = data.getStringExtra("address")!!
                    }
                } else if (GlobalData.launchType == GlobalData.PICK_IMAGE_GALLERY) {
                    val data = result.data
                    if (result.resultCode == Activity.RESULT_OK && data != null) {
                        // The picked content Uri is turned into a file path by
                        // helperMethods.getFilePath. A null path shows a toast and leaves the
                        // slot's previous file in place.
                        val selectedImage = data.data!!
                        val filePath = helperMethods.getFilePath(selectedImage)
                        if (filePath != null) {
                            addUploadedFile(File(filePath))
                        } else {
                            helperMethods.showToastMessage(getString(R.string.could_not_get_image))
                        }
                    }
                } else if (GlobalData.launchType == GlobalData.PICK_IMAGE_CAMERA) {
                    val data = result.data
                    if (result.resultCode == Activity.RESULT_OK && data != null) {
                        // The camera returns its image as a Bitmap in the "data" extra. It is
                        // turned into a Uri and then a path, so from here on it is handled like a
                        // gallery pick.
                        val imageBitmap = data.extras!!["data"] as Bitmap?
                        val cameraImage = helperMethods.getImageUriFromBitmap(imageBitmap!!)
                        val filePath = helperMethods.getFilePath(cameraImage)
                        if (filePath != null) {
                            addUploadedFile(File(filePath))
                        } else {
                            helperMethods.showToastMessage(getString(R.string.could_not_get_image))
                        }
                    }
                }
            }

        // Starts the asynchronous list load. The spinners are empty until its response calls
        // initializeSpinner.
        parentWithSubCategories()

        // Brings the eye icon and the password masking in line with eyeVisible. On first creation
        // the value is false, so the password starts masked.
        if (eyeVisible) {
            requireView().findViewById<ImageView>(R.id.eyeIcon)
                .setBackgroundResource(R.drawable.ic_eye_invisible)
            requireView().findViewById<EditText>(R.id.password)
                .setTransformationMethod(HideReturnsTransformationMethod.getInstance())
        } else {
            requireView().findViewById<ImageView>(R.id.eyeIcon)
                .setBackgroundResource(R.drawable.ic_eye_visible)
            requireView().findViewById<EditText>(R.id.password)
                .setTransformationMethod(PasswordTransformationMethod.getInstance())
        }
    }

    private fun addUploadedFile(file: File) {
        // Routes the file by the slot chosen at tap time. For example, uploadType "EmirateIdBack"
        // sets emirateIdBackFile; the redraw then shows the back preview and, if the front is
        // already set, hides the shared ID upload icon.
        when (uploadType) {
            "EmirateIdFront" -> {
                emirateIdFrontFile = file
            }
            "CommercialLicense" -> {
                commercialLicenseFile = file
            }
            "EmirateIdBack" -> {
                emirateIdBackFile = file
            }
        }
        setUploadedFile()
    }

    private fun setUploadedFile() {
        // Copies the mutable properties into local vals so the null checks below smart-cast to
        // File. Kotlin does not smart-cast class var properties.
        val emirateIdFrontFile = emirateIdFrontFile
        val emirateIdBackFile = emirateIdBackFile
        val commercialLicenseFile = commercialLicenseFile

        if (emirateIdFrontFile != null) {
            (requireView().findViewById<RelativeLayout>(R.id.emirateIdFrontLayout)).visibility =
                View.VISIBLE
            // The extension comparison is case-sensitive. "id.pdf" gets the PDF icon, while
            // "id.PDF" goes to setImageURI.
            if (emirateIdFrontFile.extension == "pdf") {
                (requireView().findViewById<ImageView>(R.id.emirateIdFront)).setImageResource(R.drawable.ic_pdf_icon)
            } else {
                (requireView().findViewById<ImageView>(R.id.emirateIdFront)).setImageURI(
                    Uri.fromFile(
                        emirateIdFrontFile
                    )
                )
            }
        } else {
            (requireView().findViewById<RelativeLayout>(R.id.emirateIdFrontLayout)).visibility =
                View.GONE
        }

        if (emirateIdBackFile != null) {
            (requireView().findViewById<RelativeLayout>(R.id.emirateIdBackLayout)).visibility =
                View.VISIBLE
            if (emirateIdBackFile.extension == "pdf") {
                (requireView().findViewById<ImageView>(R.id.emirateIdBack)).setImageResource(R.drawable.ic_pdf_icon)
            } else {
                (requireView().findViewById<ImageView>(R.id.emirateIdBack)).setImageURI(
                    Uri.fromFile(
                        emirateIdBackFile
                    )
                )
            }
        } else {
            (requireView().findViewById<RelativeLayout>(R.id.emirateIdBackLayout)).visibility =
                View.GONE
        }

        // Front and back share one upload icon, which hides only when both sides are filled. With
        // the front set and the back null it stays visible, and the next tap fills the back.
        if (emirateIdFrontFile != null && emirateIdBackFile != null) {
            (requireView().findViewById<ImageView>(R.id.uploadEmirateId)).visibility = View.GONE
        } else {
            (requireView().findViewById<ImageView>(R.id.uploadEmirateId)).visibility =
                View.VISIBLE
        }

        // Shows the license preview and hides its upload icon together, or does the reverse.
        // Exactly one of the two is visible at any time.
        if (commercialLicenseFile != null) {
            (requireView().findViewById<RelativeLayout>(R.id.commercialLicenseLayout)).visibility =
                View.VISIBLE
            (requireView().findViewById<ImageView>(R.id.commercialLicense)).setImageURI(Uri.fromFile(
                commercialLicenseFile
            ))
            if (commercialLicenseFile.extension == "pdf") {
                (requireView().findViewById<ImageView>(R.id.commercialLicense)).setImageResource(
                    R.drawable.ic_pdf_icon
                )
            } else {
                (requireView().findViewById<ImageView>(R.id.commercialLicense)).setImageURI(
                    Uri.fromFile(
                        commercialLicenseFile
                    )
                )
            }
            (requireView().findViewById<ImageView>(R.id.uploadCommercialLicense)).visibility =
                View.GONE
        } else {
            (requireView().findViewById<ImageView>(R.id.uploadCommercialLicense)).visibility =
                View.VISIBLE
            (requireView().findViewById<RelativeLayout>(R.id.commercialLicenseLayout)).visibility =
                View.GONE
        }
    }

    private fun clickEvents() {

        (requireView().findViewById<ImageView>(R.id.navBack)).setOnClickListener {
            // Leaves this screen through the activity's back handling, which pops this fragment if
            // it came from the back stack.
            requireActivity().onBackPressed()
        }

        (requireView().findViewById<ImageView>(R.id.eyeIcon)).setOnClickListener {
            // Flips eyeVisible and switches both the icon and the masking.
            // HideReturnsTransformationMethod shows the text; PasswordTransformationMethod masks
            // it.
            if (eyeVisible) {
                eyeVisible = false
                (requireView().findViewById<ImageView>(R.id.eyeIcon)).setBackgroundResource(R.drawable.ic_eye_visible)
                (requireView().findViewById<EditText>(R.id.password)).transformationMethod =
                    PasswordTransformationMethod.getInstance()
            } else {
                eyeVisible = true
                (requireView().findViewById<ImageView>(R.id.eyeIcon)).setBackgroundResource(R.drawable.ic_eye_invisible)
                (requireView().findViewById<EditText>(R.id.password)).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            }
        }

        (requireView().findViewById<LinearLayout>(R.id.for_issuing_economic_licence_mobdea)).setOnClickListener {
            // Both help rows open a link held in a string resource through
            // helperMethods.launchUrl. No form state changes.
            helperMethods.launchUrl(getString(R.string.for_issuing_economic_licence_mobdea_link))
        }
        (requireView().findViewById<LinearLayout>(R.id.for_issuing_new_economic_licence_mobdea)).setOnClickListener {
            helperMethods.launchUrl(getString(R.string.for_issuing_new_economic_licence_mobdea_link))
        }

        (requireView().findViewById<TextView>(R.id.registerBtn)).setOnClickListener {
            // Passing validation only starts the verify call. The register call runs later, when
            // ActivateAccount returns OK to the launcher callback.
            if (registerValidation()) {
                callVerifyApi()
            }
        }

        (requireView().findViewById<ImageView>(R.id.uploadEmirateId)).setOnClickListener {
            // The front slot is filled first, then the back. If neither is null, the icon is
            // already hidden by setUploadedFile. For example, removing the front after both were
            // set makes the next tap target "EmirateIdFront".
            if (emirateIdFrontFile == null) {
                uploadType = "EmirateIdFront"
            } else if (emirateIdBackFile == null) {
                uploadType = "EmirateIdBack"
            }
            // The popup gets the shared launcher. A picked file reaches addUploadedFile only if
            // GlobalData.launchType is one of the pick types when the result arrives.
            helperMethods.showGetImageFilePopup(requireActivity(), launchActivity, false, true)
        }

        (requireView().findViewById<ImageView>(R.id.uploadCommercialLicense)).setOnClickListener {
            uploadType = "CommercialLicense"
            helperMethods.showGetImageFilePopup(requireActivity(), launchActivity, false, true)
        }

        (requireView().findViewById<ImageView>(R.id.removeEmirateIdFront)).setOnClickListener {
            // Clearing a slot and redrawing hides its preview and brings back the matching upload
            // icon. registerValidation will then stop at that missing file.
            emirateIdFrontFile = null
            setUploadedFile()
        }

        (requireView().findViewById<ImageView>(R.id.removeEmirateIdBack)).setOnClickListener {
            emirateIdBackFile = null
            setUploadedFile()
        }

        (requireView().findViewById<ImageView>(R.id.removeCommercialLicense)).setOnClickListener {
            commercialLicenseFile = null
            setUploadedFile()
        }

        (requireView().findViewById<TextView>(R.id.navPrivacyPolicy)).setOnClickListener {
            // Opens the Pages fragment with page "privacy-policy" in frameContainer. Adding it to
            // the back stack means back returns here; this fragment's view is rebuilt, but its
            // fields, files included, keep their values.
            val fragment = Pages()
            val bundle = Bundle()
            bundle.putString("page", "privacy-policy")
            fragment.arguments = bundle

            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                .replace(R.id.frameContainer, fragment)
                .addToBackStack("Pages")
                .commit()
        }

        (requireView().findViewById<TextView>(R.id.navTermsAndConditions)).setOnClickListener {
            // Same navigation as the privacy link, with page "terms-and-conditions".
            val fragment = Pages()
            val bundle = Bundle()
            bundle.putString("page", "terms-and-conditions")
            fragment.arguments = bundle

            requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                    R.anim.sliding_in_left,
                    R.anim.sliding_out_right,
                    android.R.anim.slide_in_left,
                    android.R.anim.slide_out_right
                )
                .replace(R.id.frameContainer, fragment)
                .addToBackStack("Pages")
                .commit()
        }

        (requireView().findViewById<TextView>(R.id.subCategoryText)).setOnClickListener {
            // The dialog lists subCategoryArrayList. It has no items until a main category has
            // been selected and has children.
            SearchableMultiSelectSpinner.show(
                requireContext(),
                getString(R.string.sub_category),
                getString(R.string.done),
                subCategoryArrayList,
                object : SelectionCompleteListener {
                    override fun onCompleteSelection(selectedItems: ArrayList<SearchableItem>) {
                        // Each completed selection replaces the earlier one. For example, items
                        // "A" with code "3" and "B" with code "7" set the text to "A, B" and the
                        // codes to ["3","7"]; choosing nothing clears both.
                        val body = StringBuilder()
                        subCategorySelectedArrayList.clear()
                        for (item in selectedItems) {
                            if (body.isEmpty()) {
                                body.append(item.text)
                            } else {
                                body.append(", " + item.text)
                            }
                            subCategorySelectedArrayList.add(item.code)
                        }

                        (requireView().findViewById<TextView>(R.id.subCategoryText)).text =
                            body.toString()
                    }
                })
        }
    }

    private fun initializeSpinner() {
        // Adapter entries are added in list order, so spinner position i always means
        // categoryArrayList[i]. callRegisterApi relies on this when it reads the selected id.
        val adapterCategories = ArrayList<String>()
        for (category in categoryArrayList) {
            adapterCategories.add(category.name)
        }
        val dataCategoriesAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
            requireContext(), android.R.layout.simple_spinner_dropdown_item,
            adapterCategories
        )
        dataCategoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (requireView().findViewById<Spinner>(R.id.mainCategorySpinner)).setAdapter(
            dataCategoriesAdapter
        )
        (requireView().findViewById<Spinner>(R.id.mainCategorySpinner)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    p3: Long
                ) {
                    // A new main category discards the earlier sub-category selection and its
                    // text. The Spinner also fires this for position 0 after its adapter is set,
                    // so the first category's children are ready without a user tap.
                    subCategoryArrayList.clear()
                    subCategorySelectedArrayList.clear()
                    (requireView().findViewById<TextView>(R.id.subCategoryText)).text = ""
                    for (subCategory in categoryArrayList[position].children) {
                        subCategoryArrayList.add(SearchableItem(subCategory.name, subCategory.id))
                    }

                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }
        val adapterCountry = ArrayList<String>()
        for (country in countryArrayList) {
            adapterCountry.add(country.name)
        }
        val dataCountryAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
            requireContext(), android.R.layout.simple_spinner_dropdown_item,
            adapterCountry
        )
        dataCountryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (requireView().findViewById<Spinner>(R.id.countrySpinner)).setAdapter(dataCountryAdapter)
        (requireView().findViewById<Spinner>(R.id.countrySpinner)).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    p0: AdapterView<*>?,
                    p1: View?,
                    position: Int,
                    p3: Long
                ) {
                    // The city adapter is rebuilt from the selected country's children, which
                    // resets the city selection. callRegisterApi reads the city as
                    // countryArrayList[country].children[city], so the two spinners must stay
                    // paired like this.
                    val adapterCity = ArrayList<String>()
                    for (city in countryArrayList[position].children) {
                        adapterCity.add(city.name)
                    }
                    val dataCityAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
                        requireContext(), android.R.layout.simple_spinner_dropdown_item,
                        adapterCity
                    )
                    dataCityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    (requireView().findViewById<Spinner>(R.id.citySpinner)).setAdapter(
                        dataCityAdapter
                    )
                }

                override fun onNothingSelected(p0: AdapterView<*>?) {

                }
            }
    }

    private fun registerValidation(): Boolean {
        // Checks run in a fixed order. The first failure shows its message and returns false; true
        // means every field, slot and the connection passed.
        if (((requireView().findViewById<EditText>(R.id.firstName)).toText().isEmpty())) {
            helperMethods.showToastMessage(getString(R.string.enter_your_first_name))
            return false
        } else if (((requireView().findViewById<EditText>(R.id.lastName)).toText().isEmpty())) {
            helperMethods.showToastMessage(getString(R.string.enter_your_last_name))
            return false
        } else if (((requireView().findViewById<EditText>(R.id.emailAddress)).toText().isEmpty())) {
            helperMethods.showToastMessage(getString(R.string.enter_email_address))
            return false
        } else if (!helperMethods.isvalidEmail(
                (requireView().findViewById<EditText>(R.id.emailAddress)).toText()
            )
        ) {
            helperMethods.showToastMessage(getString(R.string.enter_valid_email_address))
            return false
        } else if (((requireView().findViewById<EditText>(R.id.password)).toText().isEmpty())) {
            helperMethods.showToastMessage(getString(R.string.enter_your_password))
            return false
        } else if (!helperMethods.isValidPassword(
                (requireView().findViewById<EditText>(R.id.password)).toText()
            )
        ) {
            helperMethods.showToastMessage(getString(R.string.password_at_least_8_characters_including_a_lower_case_letteran_uppercase_lettera_number_and_one_special_character))
            return false
        } else if (!helperMethods.isValidMobile(
                (requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker)).selectedCountryCodeWithPlus + (requireView().findViewById<EditText>(
                    R.id.phoneNumber
                )).toText()
            )
        ) {
            helperMethods.showToastMessage(getString(R.string.enter_valid_phone_number))
            return false
        } else if ((requireView().findViewById<Spinner>(R.id.mainCategorySpinner)).selectedItemPosition < 0) {
            helperMethods.showToastMessage(getString(R.string.please_select_main_category))
            return false
        } else if (subCategorySelectedArrayList.isEmpty()) {
            helperMethods.showToastMessage(getString(R.string.please_select_sub_category))
            return false
        } else if ((requireView().findViewById<Spinner>(R.id.countrySpinner)).selectedItemPosition < 0) {
            helperMethods.showToastMessage(getString(R.string.select_your_country))
            return false
        } else if ((requireView().findViewById<Spinner>(R.id.citySpinner)).selectedItemPosition < 0) {
            helperMethods.showToastMessage(getString(R.string.select_your_city))
            return false
        } else if (((requireView().findViewById<EditText>(R.id.emirateId)).toText().isEmpty())) {
            helperMethods.showToastMessage(getString(R.string.enter_your_emirate_id_number))
            return false
        } else if (((requireView().findViewById<EditText>(R.id.commercialRegistrationNo)).toText().isEmpty())) {
            helperMethods.showToastMessage(getString(R.string.enter_your_commercial_registration_number))
            return false
        } else if (emirateIdFrontFile == null) {
            helperMethods.showToastMessage(getString(R.string.upload_emirate_id_front_image))
            return false
        } else if (emirateIdBackFile == null) {
            helperMethods.showToastMessage(getString(R.string.upload_emirate_id_back_image))
            return false
        } else if (commercialLicenseFile == null) {
            helperMethods.showToastMessage(getString(R.string.upload_commercial_license_image))
            return false
        } else if (!helperMethods.isConnectingToInternet()) {
            helperMethods.AlertPopup(
                getString(R.string.internet_connection_failed),
                getString(R.string.please_check_your_internet_connection_and_try_again)
            )
            return false
        }
        return true
    }

    private fun parentWithSubCategories() {

        // Every request on this screen sends the same three headers, built from the stored token
        // and app language.
        val headers = LinkedHashMap<String, String>()
        headers.put("Authorization", "Bearer " + preferencesHelper.getToken())
        headers.put("Accept-Language", preferencesHelper.getAppLang())
        headers.put("Accept", "application/json")

        val params = LinkedHashMap<String, String>()

        Log.d("parentWithSubCategories", "${APIURL.parentWithSubCategories()} $params")

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.get(APIURL.parentWithSubCategories())
            .addHeaders(headers)
            .addQueryParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(jsonObject: JSONObject?) {
                    helperMethods.dismissProgressDialog()
                    // The response can arrive after the view is gone. Returning here keeps
                    // requireView and getString from running on a detached or view-less fragment.
                    if (view == null) return
                    Log.d("parentWithSubCategories", "$jsonObject")
                    val response =
                        Gson().fromJson(
                            jsonObject.toString(),
                            ParentWithSubCategoryResponse::class.java
                        )

                    // Replacing the lists and then building the spinners keeps the adapter
                    // positions matched to the new lists.
                    countryArrayList = response.data.countries
                    categoryArrayList = response.data.categories


                    initializeSpinner()
                }

                override fun onError(error: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("parentWithSubCategories", "${error.errorBody}")
                    val errorResponse =
                        helperMethods.errorResponse(error)
                    // When helperMethods.checkTokenValidation accepts the status code and message,
                    // the screen is left via back. Otherwise the server message is shown in an
                    // alert.
                    if (helperMethods.checkTokenValidation(
                            errorResponse.status_code,
                            errorResponse.message
                        )
                    ) {
                        requireActivity().onBackPressed()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), errorResponse.message)
                    }
                }
            })
    }

    private fun toEditable(s: String): Editable {
        // Wraps a plain string in an Editable through the shared Editable.Factory instance.
        return Editable.Factory.getInstance().newEditable(s)
    }

    private fun EditText.toText(): String {
        // Values are trimmed here, so a field holding only spaces counts as empty in validation,
        // and trimmed text is what the API calls send.
        return this.text.toString().trim()
    }

    /**
     * Posts the email and the full phone number. On success it opens ActivateAccount for code
     * entry; on failure it handles errors the same way as the list load.
     */
    private fun callVerifyApi() {

        val headers = LinkedHashMap<String, String>()
        headers.put("Authorization", "Bearer " + preferencesHelper.getToken())
        headers.put("Accept-Language", preferencesHelper.getAppLang())
        headers.put("Accept", "application/json")

        val params = LinkedHashMap<String, String>()
        params.put("email", (requireView().findViewById<EditText>(R.id.emailAddress)).toText())
        params.put(
            "phone",
            (requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker)).selectedCountryCodeWithPlus + (requireView().findViewById<EditText>(
                R.id.phoneNumber
            )).toText()
        )

        Log.d("verify", "${APIURL.verify()} $params")

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.verify())
            .addHeaders(headers)
            .addBodyParameter(params)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(jsonObject: JSONObject?) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("verify", "$jsonObject")
                    val response =
                        Gson().fromJson(jsonObject.toString(), GeneralResponse::class.java)

                    // launchType must be set before launch so the shared callback treats the
                    // return as verification and calls callRegisterApi. The phone and the page
                    // value "MerchantRegister" travel as extras.
                    GlobalData.launchType = GlobalData.REGISTER_VERIFICATION
                    val intent = Intent(requireContext(), ActivateAccount::class.java)
                    val number =
                        (requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker)).selectedCountryCodeWithPlus + (requireView().findViewById<EditText>(
                            R.id.phoneNumber
                        )).toText()
                    intent.putExtra("phone", number)
                    intent.putExtra("page", "MerchantRegister")
                    launchActivity.launch(intent)

                }

                override fun onError(error: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("verify", "${error.errorBody}")
                    val errorResponse =
                        helperMethods.errorResponse(error)
                    if (helperMethods.checkTokenValidation(
                            errorResponse.status_code,
                            errorResponse.message
                        )
                    ) {
                        requireActivity().onBackPressed()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), errorResponse.message)
                    }
                }
            })
    }

    /**
     * Runs only from the launcher callback after verification. It reads every value again from the
     * live views, so edits made before verification are what get sent.
     */
    private fun callRegisterApi() {

        val headers = LinkedHashMap<String, String>()
        headers.put("Authorization", "Bearer " + preferencesHelper.getToken())
        headers.put("Accept-Language", preferencesHelper.getAppLang())
        headers.put("Accept", "application/json")

        val params = LinkedHashMap<String, String>()
        val filesParams = LinkedHashMap<String, File>()
        params.put("type", "merchant")
        params.put("first_name", (requireView().findViewById<EditText>(R.id.firstName)).toText())
        params.put("last_name", (requireView().findViewById<EditText>(R.id.lastName)).toText())
        params.put("email", (requireView().findViewById<EditText>(R.id.emailAddress)).toText())
        params.put("password", (requireView().findViewById<EditText>(R.id.password)).toText())
        params.put(
            "phone",
            (requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker)).selectedCountryCodeWithPlus + (requireView().findViewById<EditText>(
                R.id.phoneNumber
            )).toText()
        )
        params.put(
            "phone_code",
            (requireView().findViewById<CountryCodePicker>(R.id.phoneCodePicker)).selectedCountryCodeWithPlus
        )
        // The id comes from the spinner position, which matches categoryArrayList order as built
        // in initializeSpinner.
        params.put(
            "parent_category_id",
            categoryArrayList[(requireView().findViewById<Spinner>(R.id.mainCategorySpinner)).selectedItemPosition].id
        )
        // The selected codes are sent as one JSON array string, for example ["3","7"].
        val subCategorySelectedJsonArray: String = Gson().toJson(subCategorySelectedArrayList)
        params.put("sub_categories", subCategorySelectedJsonArray)

        params.put(
            "country_id",
            countryArrayList[(requireView().findViewById<Spinner>(R.id.countrySpinner)).selectedItemPosition].id
        )
        // Indexes the selected country's children by the city spinner position. This is valid
        // because the city adapter was built from that same country's children.
        params.put(
            "city_id",
            countryArrayList[(requireView().findViewById<Spinner>(R.id.countrySpinner)).selectedItemPosition].children[(requireView().findViewById<Spinner>(
                R.id.citySpinner
            )).selectedItemPosition].id
        )
        params.put("emirated_id", (requireView().findViewById<EditText>(R.id.emirateId)).toText())
        params.put(
            "commercial_registration_number",
            (requireView().findViewById<EditText>(R.id.commercialRegistrationNo)).toText()
        )
        // The !! assertions rely on registerValidation having required all three files before
        // verification started.
        filesParams.put("emirates_front", emirateIdFrontFile!!)
        filesParams.put("emirates_back", emirateIdBackFile!!)
        filesParams.put("commercial_front", commercialLicenseFile!!)

        // Map minus key builds a copy without "password", so the logged parameters never include
        // it.
        Log.d("register", "${APIURL.register()} ${params - "password"}")

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.upload(APIURL.register())
            .addHeaders(headers)
            .addMultipartParameter(params)
            .addMultipartFile(filesParams)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(jsonObject: JSONObject?) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("register", "$jsonObject")

                    val response =
                        Gson().fromJson(jsonObject.toString(), GeneralResponse::class.java)
                    // Both dialog actions first pop this screen. OK then opens the merchant app's
                    // store page, and Cancel only pops.
                    helperMethods.showAlertDialog(
                        requireContext(),
                        object : alertActionClickListner {
                            override fun onActionOk() {
                                requireActivity().onBackPressed()
                                // The market: scheme is tried first. If no activity handles it,
                                // the ActivityNotFoundException leads to the web store page for
                                // the same package.
                                try {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=${GlobalData.MERCHANT_PACKAGE_NAME}")
                                        )
                                    )
                                } catch (anfe: ActivityNotFoundException) {
                                    startActivity(
                                        Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=${GlobalData.MERCHANT_PACKAGE_NAME}")
                                        )
                                    )
                                }
                            }

                            override fun onActionCancel() {
                                requireActivity().onBackPressed()
                            }
                        },
                        getString(R.string.alert),
                        response.message + " \n " + getString(R.string.once_merchant_account_verified_you_can_use_merchant_app_click_ok_to_install_merchant_application),
                        true,
                        getString(R.string.ok),
                        getString(R.string.cancel)
                    )
                }

                override fun onError(error: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("register", "${error.errorBody}")
                    val errorResponse =
                        helperMethods.errorResponse(error)
                    if (helperMethods.checkTokenValidation(
                            errorResponse.status_code,
                            errorResponse.message
                        )
                    ) {
                        requireActivity().onBackPressed()
                    } else {
                        helperMethods.AlertPopup(getString(R.string.alert), errorResponse.message)
                    }
                }
            })
    }
}
