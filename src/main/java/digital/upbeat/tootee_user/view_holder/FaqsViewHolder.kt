/*
 * Holds the views of one FAQ row: the question text, the answer text and an expand icon. All are
 * found once at construction.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class FaqsViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)  {
    val expandIcon:ImageView = itemView.findViewById(R.id.expandIcon)
    /**
     * The answer sits in its own layout, so it can be shown or hidden apart from the question.
     */
    val answerContentLayout:LinearLayout = itemView.findViewById(R.id.answerContentLayout)
    val questionContent:TextView = itemView.findViewById(R.id.questionContent)

    val answerContent:TextView = itemView.findViewById(R.id.answerContent)



}
