/*
 * Holds the views of one colour-attribute option: a name, a colour image, a tick image and the
 * containing layout. Each is found once at construction.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class AttributeColorViewHolder(itemView: View):RecyclerView.ViewHolder(itemView)  {
    val attributeName:TextView = itemView.findViewById(R.id.attributeName)
    val colorImage:ImageView = itemView.findViewById(R.id.colorImage)
    /**
     * The tick is its own view, separate from the colour image.
     */
    val tickImage:ImageView = itemView.findViewById(R.id.tickImage)
    val colorLayout:LinearLayout = itemView.findViewById(R.id.colorLayout)



}
