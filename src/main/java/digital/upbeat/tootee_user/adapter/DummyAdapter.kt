package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Home
import digital.upbeat.tootee_user.view_holder.DummyViewHolder

import java.util.ArrayList

/**
 * The row count follows itemArrayList. onBindViewHolder binds nothing, so each row shows the
 * home_category_item layout as inflated, whatever its string.
 */
class DummyAdapter(
    val context: Context, val home: Home, var itemArrayList: ArrayList<String>
) : RecyclerView.Adapter<DummyViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DummyViewHolder {

        return DummyViewHolder(
            LayoutInflater.from(context).inflate(R.layout.home_category_item, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return itemArrayList.size
    }

    override fun onBindViewHolder(holder: DummyViewHolder, position: Int) {

    }
}
