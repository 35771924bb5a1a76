/*
 * Shows the user's notification list in a fragment and lets the user clear the whole list after
 * confirming a dialog. The list is fetched as soon as the view exists. onViewCreated sets up the
 * helpers, then wires the buttons, then starts the list request. Both network calls send the same
 * bearer-token, language and JSON headers and keep a progress dialog up until the reply. A
 * successful reply replaces or empties the list field, and initializeRecyclerview then redraws the
 * screen and stores the count in GlobalData. On an error, a failed token check finishes the host
 * activity; otherwise the server message appears in an alert.
 */
package digital.upbeat.tootee_user.fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.adapter.NotificationAdapter
import digital.upbeat.tootee_user.helper.APIURL
import digital.upbeat.tootee_user.helper.GlobalData
import digital.upbeat.tootee_user.helper.HelperMethods
import digital.upbeat.tootee_user.helper.PreferencesHelper
import digital.upbeat.tootee_user.model_classes.BaseResponse.GeneralResponse
import digital.upbeat.tootee_user.model_classes.NotificationList.Data
import digital.upbeat.tootee_user.model_classes.NotificationList.NotificationListResponse
import digital.upbeat.tootee_user.utils.alertActionClickListner

import org.json.JSONObject

class Notifications : Fragment() {
    lateinit var helperMethods: HelperMethods
    lateinit var preferencesHelper: PreferencesHelper
    /**
     * Rows shown by the adapter. The list starts empty, is replaced as a whole by a successful
     * list response, and is emptied in place after a successful clear.
     */
    var notificationArrayList: ArrayList<Data> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This order is required because helperMethods and preferencesHelper are lateinit.
        // notificationsApi reads them at once, so calling it before initializeUtilities would
        // throw UninitializedPropertyAccessException.
        initializeUtilities()
        clickEvents()
        notificationsApi()
    }

    private fun initializeUtilities() {
         helperMethods = HelperMethods(requireContext())
        preferencesHelper = PreferencesHelper(requireContext())

    }

    private fun clickEvents()
    {
        // Back navigation is handed to the host activity, so leaving this screen follows whatever
        // that activity does on back.
        requireView().findViewById<ImageView>(R.id.navBack).setOnClickListener()
        {
            requireActivity().onBackPressed()
        }

        requireView().findViewById<TextView>(R.id.clearAllNotification).setOnClickListener()
        {
            // The confirmation dialog starts clearNotificationsApi only from its OK action. Cancel
            // leaves the list and the server untouched.
            helperMethods.showAlertDialog(
                requireContext(),
                object : alertActionClickListner {
                    override fun onActionOk() {
                        clearNotificationsApi()
                    }

                    override fun onActionCancel() {
                    }
                },
                getString(R.string.alert),
                getString(R.string.are_you_sure_notification),
                false,
                getString(R.string.ok),
                getString(R.string.cancel)
            )
        }
    }

    /**
     * Runs after each successful reply. It attaches a new NotificationAdapter over the current
     * list field instead of updating the old adapter, so a list reference replaced in
     * notificationsApi is picked up.
     */
    private fun initializeRecyclerview()
    {
        requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).removeAllViews()
        requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).layoutManager =
            LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.notificationsRecycler).adapter =
            NotificationAdapter(requireContext(), this, notificationArrayList)
        // Example: with three items, the empty layout is hidden, the clear button is shown and the
        // count becomes "3". After a clear, zero items show the empty layout, hide the button and
        // store "0".
        if (notificationArrayList.isEmpty())
        {
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.clearAllNotification).visibility = View.GONE
        }
        else
        {
            requireView().findViewById<LinearLayout>(R.id.emptyLayout).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.clearAllNotification).visibility = View.VISIBLE
        }
        // The count is kept as the decimal text of the list size, not as a number.
        GlobalData.notificationCount = notificationArrayList.size.toString()
    }

    private fun notificationsApi()
    {
        val mHeaders: MutableMap<String, String> = LinkedHashMap()
        mHeaders["Authorization"] = "Bearer " + preferencesHelper.getToken()
        mHeaders["Accept-Language"] = preferencesHelper.getAppLang()
        mHeaders["Accept"] = "application/json"

        // The parameter map is empty, so the request carries no query string; it is logged
        // together with the URL.
        val mParam: MutableMap<String, String> = LinkedHashMap()

        Log.d("notifications", APIURL.notifications() + mParam)

        // Each callback dismisses this dialog before its view check, so the dialog is closed even
        // when the fragment's view is already gone.
        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        AndroidNetworking.get(APIURL.notifications())
            .addHeaders(mHeaders)
            .addQueryParameter(mParam)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    // view is null if the fragment's view was destroyed before the reply arrived.
                    // Returning here keeps requireView and requireContext in the later steps from
                    // throwing.
                    if (view == null) return
                    Log.d("notifications", response.toString())

                    val notificationListResponse =
                        Gson().fromJson(
                            response.toString(),
                            NotificationListResponse::class.java
                        )
                    // The field now points to the parsed data list, and the adapter built next
                    // receives this new reference.
                    notificationArrayList = notificationListResponse.data

                    initializeRecyclerview()

                }

                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("notifications", anError.errorBody.toString())

                    // errorResponse turns the ANError into an object with a status code and a
                    // message, which the branch below uses.
                    val generalResponse =
                        helperMethods.errorResponse(anError)
                    // When checkTokenValidation returns true, the activity is finished instead of
                    // showing an alert.
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message))
                    {
                        requireActivity().finish()
                    }
                    else
                    {
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            generalResponse.message
                        )
                    }
                }
            })
    }

    /**
     * Sends the clear request with the same headers as notificationsApi. The local list is emptied
     * only after the server replies successfully, never before.
     */
    internal fun clearNotificationsApi()
    {
        val mHeaders: MutableMap<String, String> = LinkedHashMap()
        mHeaders["Authorization"] = "Bearer " + preferencesHelper.getToken()
        mHeaders["Accept-Language"] = preferencesHelper.getAppLang()
        mHeaders["Accept"] = "application/json"

        val mParam: MutableMap<String, String> = LinkedHashMap()

        Log.d("clearNotifications", APIURL.clearNotifications() + mParam)

        helperMethods.showProgressDialog(getString(R.string.please_wait_while_loading))

        AndroidNetworking.get(APIURL.clearNotifications())
            .addHeaders(mHeaders)
            .addQueryParameter(mParam)
            .setPriority(Priority.HIGH)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("clearNotifications", response.toString())

                    val generalResponse =
                        Gson().fromJson(response.toString(), GeneralResponse::class.java)
                    helperMethods.showToastMessage(generalResponse.message)
                    // Empties the same list object the current adapter holds. The rebuild that
                    // follows then shows the empty layout and stores the count "0".
                    notificationArrayList.clear()
                    initializeRecyclerview()

                }

                // On failure the local list stays as it was, so the screen keeps showing the old
                // notifications.
                override fun onError(anError: ANError) {
                    helperMethods.dismissProgressDialog()
                    if (view == null) return
                    Log.d("clearNotifications", anError.errorBody.toString())

                    val generalResponse =
                        helperMethods.errorResponse(anError)
                    if (helperMethods.checkTokenValidation(generalResponse.status_code, generalResponse.message))
                    {
                        requireActivity().finish()
                    }
                    else
                    {
                        helperMethods.AlertPopup(
                            getString(R.string.alert),
                            generalResponse.message
                        )
                    }
                }
            })
    }
}
