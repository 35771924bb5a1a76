/*
 * Shows the top-level categories on the Home screen as tappable tiles. Each bind loads the
 * category image through Home's helperMethods, sets the category name, and attaches a click
 * listener that opens the Shops fragment for that category.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Home
import digital.upbeat.tootee_user.fragment.Shops
import digital.upbeat.tootee_user.model_classes.ParentCategories.Category
import digital.upbeat.tootee_user.view_holder.HomeCategoryViewHolder
import java.util.ArrayList

public class HomeCategoryAdapter(val context: Context, val home: Home, var parentCategoryArrayList: ArrayList<Category>) : RecyclerView.Adapter<HomeCategoryViewHolder>() {


    override fun getItemCount(): Int {
        return parentCategoryArrayList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeCategoryViewHolder {

        val view: View = LayoutInflater.from(context).inflate(R.layout.home_category_item, parent, false)
        return HomeCategoryViewHolder(view)
    }


    override fun onBindViewHolder(holder: HomeCategoryViewHolder, position: Int) {

        // home category item clicking
        holder.homeCategoryLayout.setOnClickListener(View.OnClickListener {



            // opening shop fragment
            val shop: Shops = Shops()
            // Shops receives both the category id and its name through the arguments Bundle, under
            // the parentCategoryId and parentCategoryName keys, which Shops must read with these
            // exact strings.
            val bundle: Bundle = Bundle()
            bundle.putString("parentCategoryId", parentCategoryArrayList[position].id)
            bundle.putString("parentCategoryName", parentCategoryArrayList[position].name)
            shop.arguments = bundle
            // The transaction replaces the content of frameContainer and is added to the back
            // stack under Shops, so pressing back pops Shops and shows Home again.
            home.requireActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.sliding_in_left, R.anim.sliding_out_right, android.R.anim.slide_in_left, android.R.anim.slide_out_right).replace(R.id.frameContainer, shop).addToBackStack("Shops").commit()

        })


        home.helperMethods.loadImage(parentCategoryArrayList[position].image, holder.homeCategoryImage)
        holder.homeCategoryName.setText(parentCategoryArrayList[position].name)


    }
}
