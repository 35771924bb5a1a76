/*
 * Holds the title, message, date-time and container views of one notification row. All are found
 * once at construction.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class NotificationViewHolder (itemView: View):RecyclerView.ViewHolder(itemView) {
    val title:TextView= itemView.findViewById(R.id.title)
    val message:TextView= itemView.findViewById(R.id.message)
    val dateTime:TextView= itemView.findViewById(R.id.dateTime)
    val notificationLayout:LinearLayout= itemView.findViewById(R.id.notificationLayout)


}
