/*
 * Shows a list of FAQ entries as rows whose answers expand and collapse when the question is
 * tapped. Each row is inflated from the faqs_item layout and filled from the Data element at its
 * position. The open or closed state lives only in the row's views, not in the list, so every bind
 * starts the row closed.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_merchant.model_classes.Faqs.Data
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Faqs
import digital.upbeat.tootee_user.view_holder.FaqsViewHolder
import java.util.ArrayList

public class FaqsAdapter(val context: Context, val faqs: Faqs, var faqsArrayList: ArrayList<Data>) : RecyclerView.Adapter<FaqsViewHolder>() {


    /**
     * The row count follows the list directly, so an empty list shows no rows.
     */
    override fun getItemCount(): Int {
        return faqsArrayList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqsViewHolder {

        val view: View = LayoutInflater.from(context).inflate(R.layout.faqs_item, parent, false)
        return FaqsViewHolder(view)

    }


    override fun onBindViewHolder(holder: FaqsViewHolder, position: Int) {


        holder.questionContent.setText(faqsArrayList[position].question)
        holder.answerContent.setText(faqsArrayList[position].description)
        // Views are recycled, so the collapsed state is set on every bind. Without this, a reused
        // row could keep showing the answer from a row that was open before.
        holder.answerContentLayout.visibility = View.GONE
        holder.expandIcon.setImageResource(R.drawable.ic_plus)

        // faqs item clicking
        holder.questionContent.setOnClickListener(View.OnClickListener {
            // if the questions answer content is visible it will be hidden
            if (holder.answerContentLayout.visibility == View.VISIBLE) {


                holder.answerContentLayout.visibility = View.GONE;
                holder.expandIcon.setImageResource(R.drawable.ic_plus)
            }
            // if the questions answer content is hidden it will be visible
            else {

                holder.answerContentLayout.visibility = View.VISIBLE;
                holder.expandIcon.setImageResource(R.drawable.ic_minus)
            }
        })


    }
}
