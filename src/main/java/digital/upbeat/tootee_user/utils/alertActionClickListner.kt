/*
 * Callback pair for an alert's cancel and OK actions.
 */
package digital.upbeat.tootee_user.utils

interface alertActionClickListner {
    fun onActionCancel()
    fun onActionOk()
}
