package com.evmerex.sizebutton.ui.views.checkables

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable

/**
 * An ImageSelectorButton that is checked by a click; its ImageSelectorRadioGroup then unchecks
 * the others. The checked state reaches the background's state list.
 */
class RadioImageSelectorButton(context: Context, attrs: AttributeSet?) : ImageSelectorButton(context, attrs), Checkable {

    private var checked = false

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        if (this.checked == checked) return
        this.checked = checked
        refreshDrawableState()
        if (checked) (parent as? ImageSelectorRadioGroup)?.onChildChecked(this)
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun performClick(): Boolean {
        isChecked = true
        return super.performClick()
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        return state
    }
}
