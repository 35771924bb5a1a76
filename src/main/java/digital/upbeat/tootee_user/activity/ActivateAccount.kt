/*
 * Verifies a phone number with a Firebase SMS code, then either hands a success result back to the
 * caller or moves on to changing the password. On creation it reads the "page" and "phone" extras,
 * builds the verification callbacks and sends a first code. onCodeSent stores the verification id
 * and starts a 60-second resend countdown. Both the verify button and automatic completion end in
 * signInWithPhoneAuthCredential, which decides what to do next from page. The countdown is
 * cancelled in onStop and started again in onStart if one had already been created.
 */
package digital.upbeat.tootee_user.activity

import android.app.Activity
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.util.Log
import android.view.View
import android.widget.EditText
import digital.upbeat.tootee_user.utils.BaseCompatActivity
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.PhoneAuthProvider.ForceResendingToken
import com.google.firebase.auth.PhoneAuthProvider.OnVerificationStateChangedCallbacks
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import android.content.Intent
import kotlinx.android.synthetic.main.activity_activate_account.*
import java.util.concurrent.TimeUnit

class ActivateAccount : BaseCompatActivity() {

    /**
     * Stays null until the first code is sent; onStart restarts the countdown only when this is
     * non-null.
     */
    var resendTimer: CountDownTimer? = null
    var page: String = ""
    var phone: String = ""
    /**
     * Set only in onCodeSent, and the verify button won't build a credential while it is null.
     */
    var verificationId: String? = null
    lateinit var mCallbacks: OnVerificationStateChangedCallbacks
    lateinit var firebaseAuth: FirebaseAuth

    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activate_account)
        initializeUtilities()
        clickEvents()
    }

    private fun initializeUtilities() {
        helperMethods = HelperMethods(this)
        preferencesHelper = PreferencesHelper(this)
        firebaseAuth = FirebaseAuth.getInstance()
        // The !! makes the activity throw during creation if the launching intent lacks either
        // extra.
        page = intent.getStringExtra("page")!!
        phone = intent.getStringExtra("phone")!!
        mCallbacks = object : OnVerificationStateChangedCallbacks() {

            // Firebase calls this when it verifies the number without a typed code, so sign-in
            // goes ahead without the button being pressed.
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                signInWithPhoneAuthCredential(credential)
                helperMethods.dismissProgressDialog()
                Log.d("onVerificationCompleted", "done")
            }

            // Only these two exception types show a toast; any other failure just closes the
            // progress dialog.
            override fun onVerificationFailed(e: FirebaseException) {
                if (e is FirebaseAuthInvalidCredentialsException) {
                    Log.d("FirebaseException", e.message!!)
                    helperMethods.showToastMessage("" + e.message)
                } else if (e is FirebaseTooManyRequestsException) {
                    Log.d("FirebaseException", e.message!!)
                    helperMethods.showToastMessage("" + e.message)
                }
                helperMethods.dismissProgressDialog()
            }

            override fun onCodeSent(verificationId: String, token: ForceResendingToken) {
                Log.d("onCodeSent", verificationId)
                // Each new send replaces the stored id, so after a resend credentials are built
                // against the latest code.
                this@ActivateAccount.verificationId = verificationId
                helperMethods.showToastMessage(getString(R.string.code_send_successfully))
                helperMethods.dismissProgressDialog()
                resendCountdown()
            }
        }

        // Only these three page values start verification. With any other value verificationId stays null,
        // so the verify button only ever shows the wait message.
        if (page == "CreateAnAccount") {
            sendCodeFromFirebase()
        } else if (page == "ForgotPassword") {
            sendCodeFromFirebase()
        } else if (page == "MerchantRegister") {
            sendCodeFromFirebase()
        }

    }

    private fun clickEvents() {

        navBack.setOnClickListener { finish() }

        changePasswordBtn.setOnClickListener {
            if (verificationId == null) {
                helperMethods.showToastMessage(getString(R.string.please_wait_while_send_code))
                return@setOnClickListener
            }

            // The trimmed text from otpCode is paired with the stored id to form the credential.
            val credential = PhoneAuthProvider.getCredential(verificationId!!, otpCode.toText())
            signInWithPhoneAuthCredential(credential)
        }

        resendCode.setOnClickListener {
            // Starts a new verification request with the same callbacks, so a successful send
            // replaces verificationId and restarts the countdown.
            sendCodeFromFirebase()
        }

    }

    fun resendCountdown() {
        resendCode.visibility = View.GONE
        timer.visibility = View.VISIBLE
        // Cancelling the earlier timer stops two countdowns from writing to the same views.
        resendTimer?.cancel()

        // 60000 ms in total, ticking every 1000 ms, which matches the 60-second timeout given to
        // Firebase in sendCodeFromFirebase.
        resendTimer = object : CountDownTimer(60000, 1000) {

            override fun onTick(millisUntilFinished: Long) {
                timer.text = helperMethods.MillisUntilToTime(millisUntilFinished)

            }

            // When time runs out the resend link comes back and the timer text is hidden.
            override fun onFinish() {
                resendCode.visibility = View.VISIBLE
                timer.visibility = View.GONE
            }
        }

        resendTimer!!.start()
    }

    override fun onStop() {
        super.onStop()
        resendTimer?.cancel()
    }

    override fun onStart() {
        super.onStart()
        if (resendTimer != null) {
            // The countdown starts again from a full minute, so leaving the screen and coming back
            // resets the remaining time instead of resuming it.
            resendCountdown()
        }
    }

    private fun sendCodeFromFirebase() {
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))
        // setActivity binds the verification flow to this activity, and the 60 s timeout matches
        // the resend countdown.
        val options = PhoneAuthOptions.newBuilder(firebaseAuth).setPhoneNumber(phone)
            .setTimeout(60L, TimeUnit.SECONDS).setActivity(this).setCallbacks(mCallbacks).build()
        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    helperMethods.showToastMessage(getString(R.string.code_verified))
                    // CreateAnAccount and MerchantRegister return "verification"="Success" to the
                    // caller. ForgotPassword forwards page and phone to ChangePassword. For any
                    // other page nothing follows the toast.
                    if (page == "CreateAnAccount") {

                        val intent = Intent()
                        intent.putExtra("verification", "Success")
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else if (page == "MerchantRegister") {
                        val intent = Intent()
                        intent.putExtra("verification", "Success")
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    } else if (page == "ForgotPassword") {
                        val intent = Intent(this, ChangePassword::class.java)
                        intent.putExtra("page", page)
                        intent.putExtra("phone", phone)
                        startActivity(intent)
                        finish()
                    }

                } else {
                    // A wrong or expired code gives the invalid-code message, and every other
                    // failure gives the general one.
                    if (task.exception is FirebaseAuthInvalidCredentialsException) {
                        helperMethods.showToastMessage(getString(R.string.invalid_verification_code))
                    } else {
                        helperMethods.showToastMessage(getString(R.string.verification_failed))
                    }
                }
            }
    }

    private fun String.toEditable(): Editable =
        Editable.Factory.getInstance().newEditable(this)

    /**
     * Trims surrounding whitespace so that stray spaces in the field don't change the code that is
     * sent.
     */
    private fun EditText.toText(): String = text.toString().trim()
}
