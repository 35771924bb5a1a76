/*
 * Caches a main category row's container, name label and indicator. The indicator is typed only as
 * View, so any view class under that id is accepted.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class ProductMainCategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

    val mainCategoryLayout: LinearLayout = itemView.findViewById(R.id.mainCategoryLayout)
    val categoryName: TextView = itemView.findViewById(R.id.categoryName)
    val indicator: View = itemView.findViewById(R.id.indicator)
}
