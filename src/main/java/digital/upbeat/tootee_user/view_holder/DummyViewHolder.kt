/*
 * Holder with no views looked up. It wraps the item view as given.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class DummyViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {

}
