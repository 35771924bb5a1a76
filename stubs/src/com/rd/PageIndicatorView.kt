// Stands in for PageIndicatorView (com.romandanylyk:pageindicatorview, com.rd.PageIndicatorView): one dot per
// page of the ViewPager given to setViewPager, the current page's dot marked, following page and data changes.
package com.rd

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * Draws one dot per adapter page, centred horizontally, with the current page's dot in the
 * selected color; setViewPager moves its page listener and data observer to the new pager, so
 * later page selections and adapter changes redraw it.
 */
class PageIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    var count = 0
        private set
    var selection = 0
        private set

    /**
     * Dot size, spacing and both colors are fixed here, and attrs go only to View, unlike the
     * library's view, which reads such settings from XML attributes.
     */
    private val radius = 3 * resources.displayMetrics.density
    private val spacing = 8 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectedColor = Color.parseColor("#1FB5A8")
    private val unselectedColor = Color.parseColor("#C8C8C8")
    private var viewPager: ViewPager? = null
    private var adapter: PagerAdapter? = null

    private val pageListener = object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageSelected(position: Int) {
            selection = position
            invalidate()
        }
    }

    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() {
            updateCount()
        }
    }

    fun setViewPager(pager: ViewPager?) {
        viewPager?.removeOnPageChangeListener(pageListener)
        adapter?.unregisterDataSetObserver(dataObserver)
        viewPager = pager
        adapter = pager?.adapter
        pager?.addOnPageChangeListener(pageListener)
        adapter?.registerDataSetObserver(dataObserver)
        selection = pager?.currentItem ?: 0
        updateCount()
    }

    private fun updateCount() {
        count = adapter?.count ?: 0
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dots = if (count > 0) count * 2 * radius + (count - 1) * spacing else 0f
        val width = dots.toInt() + paddingLeft + paddingRight
        val height = (2 * radius).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val dots = count * 2 * radius + (count - 1) * spacing
        var x = (width - dots) / 2 + radius
        val y = height / 2f
        for (i in 0 until count) {
            paint.color = if (i == selection) selectedColor else unselectedColor
            canvas.drawCircle(x, y, radius, paint)
            x += 2 * radius + spacing
        }
    }
}
