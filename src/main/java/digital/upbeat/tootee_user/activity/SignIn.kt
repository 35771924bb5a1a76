/*
 * Signs the user in through Google or Facebook and lets them switch the app language before
 * signing in. Both social flows gather the account's id, names and email and pass them to
 * callSocialLoginApi. That method posts them to the backend, stores the returned user and token,
 * empties the global cart and opens HostPage as a new task. Google results come back through
 * launchActivity, which is registered in initializeUtilities and gated by launchType. Facebook
 * results come through onActivityResult, which forwards them to callbackManager, and then a Graph
 * "me" request fills in the profile. initializeUtilities has to run before clickEvents, because
 * the click handlers use the launcher, the sign-in options and the preference helpers it creates.
 */
package digital.upbeat.tootee_user.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import digital.upbeat.tootee_user.utils.BaseCompatActivity
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInResult
import com.google.gson.Gson
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.CartDetails.CartDetailsResponse
import digital.upbeat.tootee_user.model_classes.CartDetails.Data
import digital.upbeat.tootee_user.model_classes.LogIn.LogInResponse
import kotlinx.android.synthetic.main.activity_sign_in.*
import kotlinx.android.synthetic.main.language_popup.view.*
import org.json.JSONException
import org.json.JSONObject
import java.util.Arrays

/**
 * Sign-in screen whose Google and Facebook paths both end in one backend social-login request.
 */
class SignIn : BaseCompatActivity() {
    /**
     * Assigned in initializeUtilities; reading either helper before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper

    //google
    lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Built once in initializeUtilities and reused, while googleSignInClient is rebuilt from it on
     * every Google button press.
     */
    lateinit var googleSignInOptions: GoogleSignInOptions

    //facebook
    lateinit var callbackManager: CallbackManager

    //101  googleLogIn
    private var launchType = 101

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        // Must come first, since the listeners set in clickEvents use launchActivity,
        // googleSignInOptions and preferencesHelper.
        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities() {
        helperMethods = HelperMethods(this)
        preferencesHelper = PreferencesHelper(this)
        callbackManager = CallbackManager.Factory.create()
        // Requests an ID token for the web client id plus the email scope, but handleSignInResult
        // only reads the account's id, names, email and photo, so the token is never sent.
        googleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id)).requestEmail()
            .build()
        // Registered during onCreate because an activity-result launcher has to be registered
        // before the activity reaches STARTED.
        launchActivity =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                try {
                    if (launchType == 101) {
                        // If the intent yields no result, the !! below throws, the catch prints
                        // the trace and nothing happens on screen.
                        val googleSignInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(it.data)
                        handleSignInResult(googleSignInResult!!)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        // This callback only fires if onActivityResult forwards results to callbackManager.
        LoginManager.getInstance()
            .registerCallback(callbackManager, object : FacebookCallback<LoginResult?> {
                override fun onSuccess(loginResult: LoginResult?) {
                    if (loginResult != null) {
                        // Uses the new login's access token to ask the Graph API for the user's
                        // own profile; onCompleted runs later, off this call.
                        val request: GraphRequest = GraphRequest.newMeRequest(
                            loginResult.accessToken,
                            object : GraphRequest.GraphJSONObjectCallback {
                                override fun onCompleted(`object`: JSONObject?, response: GraphResponse?) {
                                    if (`object` != null) {
                                        try {
                                            // getString throws JSONException when a field is
                                            // absent, for example when email was not granted, and
                                            // the empty catch drops the login without calling the
                                            // backend or telling the user.
                                            val id = `object`.getString("id")
                                            val first_name = `object`.getString("first_name")
                                            val last_name = `object`.getString("last_name")
                                            val email = `object`.getString("email")
                                            Log.d(
                                                "facebookLogin",
                                                "$id  $first_name  $last_name  $email "
                                            )
                                            // Facebook gives no phone here, so an empty phone is
                                            // sent.
                                            callSocialLoginApi(
                                                "facebook",
                                                id,
                                                first_name,
                                                last_name,
                                                email,
                                                ""
                                            )
                                        } catch (e: JSONException) {
                                        }
                                    }
                                }
                            })
                        val parameters = Bundle()
                        // Limits the Graph response to the four fields read in onCompleted.
                        parameters.putString("fields", "id,first_name,last_name,email")
                        request.parameters = parameters
                        request.executeAsync()
                    }
                }

                override fun onCancel() {
                    Log.d("facebookLogin", "onCancel")
                }

                override fun onError(exception: FacebookException) {
                    exception.printStackTrace()
                    Log.d("facebookLogin", "exception")
                }
            })
    }

    private fun clickEvents() {
        navBack.setOnClickListener { finish() }
        // Email sign-in is handled wholly by a separate activity.
        continueWithEmailLayout.setOnClickListener { startActivity(Intent(this, ContinueWithEmail::class.java)) }
        googleBtn.setOnClickListener {
            launchType = 101
            // A client is built from the stored options on each press before the sign-in intent is
            // launched through the shared launcher.
            googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions)
            val signInIntent = googleSignInClient.signInIntent
            launchActivity.launch(signInIntent)
        }
        facebookBtn.setOnClickListener {
            // Logging out an existing session first makes LoginManager run a fresh login rather
            // than reuse the current token.
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut()
            }
            // Only the "email" read permission is requested, which the Graph "fields" request
            // relies on for the email value.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"))
        }
        navLanguage.setOnClickListener { changeLanguagePopup() }
    }

    private fun changeLanguagePopup() {
        // Starts from the stored language, so pressing OK without choosing keeps it but still
        // restarts the app.
        var selectedLanguage = preferencesHelper.getAppLang()
        val view = LayoutInflater.from(this)
            .inflate(R.layout.language_popup, null)
        val builder = AlertDialog.Builder(this)
        builder.setView(view)
        builder.setCancelable(true)
        val alertDialog = builder.create()
        // A transparent window background lets the popup layout's own shape show instead of the
        // default dialog frame.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()

        // Only "en" and "ar" set the tick icons; any other stored value leaves both icons as the
        // layout defines them.
        if (preferencesHelper.getAppLang() == "en") {
            view.englishTick.setImageResource(R.drawable.ic_round_tick_tealish)
            view.arabicTick.setImageResource(R.drawable.ic_round_gray_line)
        } else if (preferencesHelper.getAppLang() == "ar") {
            view.englishTick.setImageResource(R.drawable.ic_round_gray_line)
            view.arabicTick.setImageResource(R.drawable.ic_round_tick_tealish)
        }

        view.englishLayout.setOnClickListener {
            view.englishTick.setImageResource(R.drawable.ic_round_tick_tealish)
            view.arabicTick.setImageResource(R.drawable.ic_round_gray_line)
            selectedLanguage = "en"
        }
        view.arabicLayout.setOnClickListener {
            view.englishTick.setImageResource(R.drawable.ic_round_gray_line)
            view.arabicTick.setImageResource(R.drawable.ic_round_tick_tealish)
            selectedLanguage = "ar"
        }
        view.okBtn.setOnClickListener {
            alertDialog.dismiss()
            // The new language is saved before restarting, so SplashScreen starts with it.
            preferencesHelper.setAppLang(selectedLanguage)
            val intent = Intent(this, SplashScreen::class.java)
            // CLEAR_TASK with NEW_TASK drops every activity in the task, so each screen is rebuilt
            // in the chosen language.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finish()
        }
    }

    /**
     * Continues only on a successful result with a non-null account; failure or cancel returns
     * silently.
     */
    private fun handleSignInResult(googleSignInResult: GoogleSignInResult) {
        if (googleSignInResult.isSuccess) {
            val googleSignInAccount: GoogleSignInAccount? = googleSignInResult.signInAccount
            if (googleSignInAccount != null) {
                // Each missing account field becomes an empty string, so the request map always
                // gets non-null values.
                val id = if (googleSignInAccount.id == null) "" else googleSignInAccount.id!!
                val name =
                    if (googleSignInAccount.givenName == null) "" else googleSignInAccount.givenName!!
                val lastName =
                    if (googleSignInAccount.familyName == null) "" else googleSignInAccount.familyName!!
                val email = if (googleSignInAccount.email == null) "" else googleSignInAccount.email!!
                // The photo URL is only logged, never sent to the backend.
                val image =
                    if (googleSignInAccount.photoUrl == null) "" else googleSignInAccount.photoUrl!!
                        .toString()
                callSocialLoginApi("google", id, name, lastName, email, "")
                Log.d("GoogleSignInResult", "$id  $name  $lastName  $email  $image")
            }
        }
    }

    /**
     * Set in initializeUtilities; reading it before onCreate has run throws.
     */
    lateinit var launchActivity: ActivityResultLauncher<Intent>

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Facebook login result arrives through this legacy callback, so without this forward
        // the FacebookCallback would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Example: a Google account with id "42" sends provider "google", provider_id "42", the given
     * and family names, the email, an empty phone and type "user" as form fields.
     */
    private fun callSocialLoginApi(
        provider: String,
        provider_id: String,
        first_name: String,
        last_name: String,
        email: String,
        phone: String
    ) {
        val header: MutableMap<String, String> = mutableMapOf()
        // Sends whatever token is currently stored as a bearer token, together with the app
        // language.
        header["Authorization"] = "Bearer ${preferencesHelper.getToken()}"
        header["Accept-Language"] = preferencesHelper.getAppLang()
        header["Accept"] = "application/json"
        val map: MutableMap<String, String> = mutableMapOf()
        map["provider"] = provider
        map["provider_id"] = provider_id
        map["first_name"] = first_name
        map["last_name"] = last_name
        map["email"] = email
        map["phone"] = phone
        map["type"] = "user"
        Log.d("socialLogin", APIURL.socialLogin() + " " + map)
        // The progress dialog opens here and is dismissed first thing in both onResponse and
        // onError.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        AndroidNetworking.post(APIURL.socialLogin()).addHeaders(header).addBodyParameter(map)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    Log.d("socialLogin", response.toString())
                    // Parses the whole reply into LogInResponse and reads data and data.token
                    // without a null check, so a body with no data fails here.
                    val logInResponse = Gson().fromJson<LogInResponse>(
                        response.toString(),
                        LogInResponse::class.java
                    )
                    // Stores the user, then the token, then the logged-in flag before leaving this
                    // screen.
                    preferencesHelper.setLogInUser(logInResponse.data)
                    preferencesHelper.setToken(logInResponse.data.token)
                    preferencesHelper.setUserLogIn(true)
                    // Replaces the global cart with an empty one, so no earlier cart state reaches
                    // HostPage after sign-in.
                    GlobalData.cartDetailsResponse = CartDetailsResponse(Data("", "", "", "", ArrayList(), "", "", ""), "", false, "")
                    val intent = Intent(this@SignIn, HostPage::class.java)
                    // Clearing the task means Back from HostPage cannot return to this sign-in
                    // screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    // The dialog is dismissed before this check, but no popup is shown or finish
                    // called once the activity is destroyed.
                    if (isDestroyed) return
                    Log.d("socialLogin", anError.errorBody.toString())
                    val errorResponse = helperMethods.errorResponse(anError)
                    // When checkTokenValidation returns true the screen just closes; otherwise the
                    // server's error message is shown in an alert.
                    if (helperMethods.checkTokenValidation(
                            errorResponse.status_code,
                            errorResponse.message
                        )
                    ) {
                        finish()
                        return
                    }
                    helperMethods.AlertPopup(
                        getString(R.string.alert),
                        errorResponse.message
                    )
                }
            })
    }
}
