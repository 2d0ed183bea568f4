package com.evmerex.sizebutton.ui.views.checkables

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.core.view.children
import com.evmerex.sizebutton.R

/**
 * A row of RadioImageSelectorButtons of which one at a time is checked. type ("chest", "waist",
 * "hips" or "foot") comes from the layout's app:selectorType.
 */
class ImageSelectorRadioGroup(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val type: String?

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ImageSelectorRadioGroup)
        type = a.getString(R.styleable.ImageSelectorRadioGroup_selectorType)
        a.recycle()
    }

    internal fun onChildChecked(checkedChild: RadioImageSelectorButton) {
        children.filterIsInstance<RadioImageSelectorButton>()
            .filter { it !== checkedChild }
            .forEach { it.isChecked = false }
    }
}
