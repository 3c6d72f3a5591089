package flipboard.gui

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Binding for a [View] ID
 */
fun <V : View> View.bindView(id: Int): ReadOnlyProperty<View, V> {
    // Searches only this view's own hierarchy.
    return bindViewOrThrow(id) { view, viewId -> view.findViewById(viewId) }
}

/**
 * Binding for an [Activity]'s layout [View] ID
 */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> {
    return bindViewOrThrow(id) { activity, viewId -> activity.findViewById(viewId) }
}

/**
 * Binding for an [RecyclerView.ViewHolder.itemView] [View] ID
 */
fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> {
    return bindViewOrThrow(id) { holder, viewId -> holder.itemView.findViewById(viewId) }
}

/** Manages the mapping of a [View] ID to a property on an [T] */
private fun <T, V : View> bindViewOrThrow(id: Int, finder: (T, Int) -> View?): ReadOnlyProperty<T, V> {
    // The lookup runs when the property is read, so the layout must already be inflated. A missing
    // ID throws IllegalStateException naming the property.
    return ViewLazyProperty<T, V> { thisRef, desc ->
        @Suppress("UNCHECKED_CAST")
        finder(thisRef, id) as V? ?: throwViewNotFound(id, desc)
    }
}

internal fun throwViewNotFound(id: Int, desc: KProperty<*>): Nothing {
    throw IllegalStateException("View ID $id for '${desc.name}' not found.")
}

/**
 * Binding for a [Context] Color ID
 */
fun Context.bindColor(id: Int): Lazy<Int> {
    // Resolved on first access and then cached, so later theme or configuration changes are not
    // reflected.
    return lazy { ContextCompat.getColor(this, id) }
}

/**
 * Binding for a [View]'s Color ID
 */
fun View.bindColor(id: Int): Lazy<Int> {
    return lazy { ContextCompat.getColor(context, id) }
}

/**
 * Binding for a [Context] Resource ID
 */
fun Context.bindDimensionPixelSize(id: Int): Lazy<Int> {
    // The size is rounded to whole pixels, and a non-zero size is at least 1 px.
    return lazy { resources.getDimensionPixelSize(id) }
}

/**
 * Binding for a [View]'s Resource ID
 */
fun View.bindDimensionPixelSize(id: Int): Lazy<Int> {
    return lazy { resources.getDimensionPixelSize(id) }
}

/**
 * Binding for a [RecyclerView.ViewHolder.itemView] [View] Resource ID
 */
fun RecyclerView.ViewHolder.bindDimensionPixelSize(id: Int): Lazy<Int> {
    return lazy { itemView.resources.getDimensionPixelSize(id) }
}


/**
 * Binding for a [Context]'s Integer Resource ID
 */
fun Context.bindInteger(id: Int): Lazy<Int> {
    return lazy { resources.getInteger(id) }
}

/**
 * Binding for a [Context]'s String Resource ID
 */
fun Context.bindString(id: Int): Lazy<String> {
    return lazy { getString(id) }
}

/**
 * Binding for a [View]'s String Resource ID
 */
fun View.bindString(id: Int): Lazy<String> {
    return lazy { resources.getString(id) }
}

/**
 * Binding for a [RecyclerView.ViewHolder.itemView] [View] String Resource ID
 */
fun RecyclerView.ViewHolder.bindString(id: Int): Lazy<String> {
    return lazy { itemView.resources.getString(id) }
}
