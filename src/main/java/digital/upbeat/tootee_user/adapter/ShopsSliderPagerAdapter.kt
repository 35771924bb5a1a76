/*
 * Feeds a ViewPager with one image page per slide for the Shops screen. instantiateItem inflates a
 * shops_slider_item page, adds it to the container, loads the slide image through the Shops
 * fragment's helperMethods and returns the view itself as the page key. Because the key is the
 * view, isViewFromObject compares by identity and destroyItem removes that same object.
 */
package digital.upbeat.tootee_user.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.viewpager.widget.PagerAdapter
import digital.upbeat.tootee_user.R
import digital.upbeat.tootee_user.fragment.Shops
import digital.upbeat.tootee_user.model_classes.ParentSubCategory.Slide

class ShopsSliderPagerAdapter(
    var context: Context,
    val shops: Shops,
    var slidesArrayList: ArrayList<Slide>
) : PagerAdapter() {
    var layoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return slidesArrayList.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = layoutInflater.inflate(R.layout.shops_slider_item, container, false)
        // PagerAdapter leaves attaching the page to instantiateItem, so the view must be added to
        // the container here before it is returned.
        container.addView(itemView)

        //loading slider image
        shops.helperMethods.loadImage(
            slidesArrayList[position].image,
            itemView.findViewById(R.id.sliderImage)
        )

        itemView.findViewById<ImageView>(R.id.sliderImage).setOnClickListener {

        }

        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as LinearLayout)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
