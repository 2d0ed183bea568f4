/*
 * Feeds an adapter view of shoe sizes as text cells. The raw nested list is turned into one string
 * per cell by ShoeStringHelper.formatUnicodeCharsList, both at construction and in update, and
 * every override reads that converted sizesList.
 */
package com.evmerex.sizebutton.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.evmerex.sizebutton.R
import com.evmerex.sizebutton.utils.ShoeStringHelper

class ShoeSizesAdapter(
    list: ArrayList<ArrayList<*>>
    ): BaseAdapter() {

    var sizesList: List<String> = ShoeStringHelper.formatUnicodeCharsList(list)

    @SuppressLint("ViewHolder", "InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val inflater = parent?.context
            ?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.size_item_cell, null)
        val itemSize = rowView.findViewById<TextView>(R.id.tv_size_item)
        itemSize.text = sizesList[position]

        return rowView
    }

    override fun getItem(position: Int): String {
        return sizesList[position]
    }

    override fun getItemId(position: Int): Long {
        // Every cell reports id 0, so ids do not tell cells apart.
        return 0
    }

    override fun getCount(): Int {
        return sizesList.size
    }

    /**
     * Converts data afresh, then notifies the attached view so it re-reads getCount and getView.
     */
    fun update(data: ArrayList<ArrayList<*>>){
        sizesList = ShoeStringHelper.formatUnicodeCharsList(data)
        this.notifyDataSetChanged()
    }

}
