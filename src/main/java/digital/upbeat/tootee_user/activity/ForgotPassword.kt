package digital.upbeat.tootee_user.activity

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import digital.upbeat.tootee_user.utils.BaseCompatActivity

import com.hbb20.CountryCodePicker

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.helper.HelperMethods

/**
 * Takes the account's phone number and hands it to ActivateAccount, which sends the SMS code and
 * then opens ChangePassword.
 */
class ForgotPassword : BaseCompatActivity() {

    lateinit var helperMethods: HelperMethods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        helperMethods = HelperMethods(this)
        clickEvents()
    }

    private fun clickEvents() {
        findViewById<ImageView>(R.id.navBack).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.sendCodeBtn).setOnClickListener {
            // Built as at registration, e.g. "+971" + "501234567", so it matches the stored phone.
            val phone = findViewById<CountryCodePicker>(R.id.phoneCodePicker).selectedCountryCodeWithPlus +
                    findViewById<EditText>(R.id.phoneNumber).text.toString().trim()
            if (!helperMethods.isValidMobile(phone)) {
                helperMethods.showToastMessage(getString(R.string.enter_valid_phone_number))
                return@setOnClickListener
            }
            val intent = Intent(this, ActivateAccount::class.java)
            intent.putExtra("page", "ForgotPassword")
            intent.putExtra("phone", phone)
            startActivity(intent)
            finish()
        }
    }
}
