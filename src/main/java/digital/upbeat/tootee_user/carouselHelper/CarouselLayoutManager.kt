package digital.upbeat.tootee_user.carouselHelper

import android.content.Context

import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Declared by Shops but never assigned or used; a horizontal LinearLayoutManager is enough.
 */
class CarouselLayoutManager(context: Context) : LinearLayoutManager(context, HORIZONTAL, false)
