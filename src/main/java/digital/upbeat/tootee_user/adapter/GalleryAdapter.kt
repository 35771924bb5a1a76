/*
 * Shows a store's gallery with one row per Image in the list. Each row is inflated from
 * gallery_item and filled by passing the image's source to the ShopInfo fragment's
 * helperMethods.loadImage.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.ShopInfo
import digital.upbeat.tootee_user.model_classes.ShopInfo.Image
import digital.upbeat.tootee_user.view_holder.GalleryViewHolder
import java.util.ArrayList

public class GalleryAdapter(val context: Context, val shopInfo: ShopInfo, val imagesArrayList:ArrayList<Image>) : RecyclerView.Adapter<GalleryViewHolder>() {


    override fun getItemCount(): Int {
        return imagesArrayList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GalleryViewHolder {

        val view: View = LayoutInflater.from(context).inflate(R.layout.gallery_item, parent, false)
        return GalleryViewHolder(view)


    }


    override fun onBindViewHolder(holder: GalleryViewHolder, position: Int) {

        // Only the image is bound, and rows have no click handling, so the gallery is display
        // only.
        shopInfo.helperMethods.loadImage(imagesArrayList[position].image,holder.productImage)



    }
}
