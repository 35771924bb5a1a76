/*
 * Shows a product's images as swipeable pages in a ViewPager, one page per entry in
 * slidesArrayList. Each page is inflated, added to the container and returned as its own key. Its
 * image loads through the ProductDetails fragment's helperMethods, and a tap opens PhotoViewer for
 * that image. destroyItem later removes the same view object that was added here.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.viewpager.widget.PagerAdapter

import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.activity.PhotoViewer
import digital.upbeat.tootee_user.fragment.ProductDetails
import digital.upbeat.tootee_user.model_classes.ProductDetails.Image

class ProductSliderPagerAdapter(
        var context: Context,
        val productDetails: ProductDetails,
        var slidesArrayList: ArrayList<Image>
        ) : PagerAdapter() {

    /**
     * Fetched once from the given context at construction and reused for every page.
     */
    var layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


    override fun getCount(): Int {
        return slidesArrayList.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // instantiateItem returns the inflated view itself as the page key, so a view matches only
        // the page that created it.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The view is inflated with attachToRoot false and then added by hand, because a
        // PagerAdapter must put its page into the container itself.
        val itemView =layoutInflater.inflate(R.layout.shops_slider_item,container,false)
        container.addView(itemView)
        productDetails.helperMethods.loadImage(slidesArrayList[position].image,itemView.findViewById(R.id.sliderImage))
        itemView.findViewById<ImageView>(R.id.sliderImage).setOnClickListener {
            val intent = Intent(context, PhotoViewer::class.java)
            // The name is read from productDetailsResponse at tap time, so that response must
            // already be set on the fragment when a page is tapped.
            intent.putExtra("name", productDetails.productDetailsResponse.data.name)
            intent.putExtra("image_url", slidesArrayList[position].image)
            intent.putExtra("send_time", "")
            context.startActivity(intent)
        }
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The object is the view returned by instantiateItem, and the cast expects the root of
        // shops_slider_item to be a LinearLayout.
        container.removeView(`object` as LinearLayout)
    }
}
