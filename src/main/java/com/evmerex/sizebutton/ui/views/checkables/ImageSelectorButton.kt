package com.evmerex.sizebutton.ui.views.checkables

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.evmerex.sizebutton.R

/**
 * A clickable image that stands for one option; value comes from the layout's app:selectorValue.
 */
open class ImageSelectorButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    val value: Int

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ImageSelectorButton)
        value = a.getInt(R.styleable.ImageSelectorButton_selectorValue, 0)
        a.recycle()
        isClickable = true
    }
}
