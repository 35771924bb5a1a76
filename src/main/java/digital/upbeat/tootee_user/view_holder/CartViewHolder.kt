/*
 * Holds the views of one cart line: image, name, attribute text, quantity controls, price and a
 * remove icon. All are found once at construction, and a missing id fails there.
 */
package digital.upbeat.tootee_user.view_holder

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R

class CartViewHolder(itemView: View):RecyclerView.ViewHolder(itemView) {
    val productImage: ImageView = itemView.findViewById(R.id.productImage)
    val productName: TextView = itemView.findViewById(R.id.productName)
    val productAttribute: TextView = itemView.findViewById(R.id.productAttribute)
    /**
     * The decrement, quantity label and increment views are held separately, so each can be bound
     * or clicked on its own.
     */
    val productQtyDecrement: ImageView = itemView.findViewById(R.id.productQtyDecrement)
    val productQuantityLabel: TextView = itemView.findViewById(R.id.productQuantityLabel)
    val productQtyIncrement: ImageView = itemView.findViewById(R.id.productQtyIncrement)
    val productPrice: TextView = itemView.findViewById(R.id.productPrice)
    val removeCart:ImageView = itemView.findViewById(R.id.removeCart)


}
