package im.arena.commons

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun goneViews(views: Array<View>) {
    views.forEach { it.gone() }
}

fun visibleViews(views: Array<View>) {
    views.forEach { it.visible() }
}

// Glide loads the image off the main thread and sets it on the view; a null URL leaves the view
// without an image.
fun ImageView.load(url: String?) {
    Glide.with(this).load(url).into(this)
}
