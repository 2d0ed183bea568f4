/*
 * Feeds a list view of favourite shoes: getView builds each row from the item at that position,
 * setting its text and having Glide load its thumb into the row image using the parent's context.
 * The other overrides read the same shoeList, and update swaps that list and tells the attached
 * view to redraw.
 */
package com.evmerex.sizebutton.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.evmerex.sizebutton.R
import com.evmerex.sizequeryandroid.model.ShoeFavs

class ShoeFavsAdapter(private val list: List<ShoeFavs>) : BaseAdapter() {
    /**
     * Starts as the constructor list; update replaces only this field, so list keeps the first
     * data.
     */
    var shoeList = list

    @SuppressLint("ViewHolder", "InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = parent.context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The recycled view convertView is not used, so each call inflates a new row.
        val rowView = inflater.inflate(R.layout.shoe_fav_row_item, null)

        val shoeTextView = rowView.findViewById(R.id.tv_shoe_fav_text) as TextView
        val shoeThumb = rowView.findViewById(R.id.iv_shoe_fav_thumb) as ImageView

        shoeTextView.text = shoeList[position].text
        Glide.with(parent.context).load(shoeList[position].thumb).into(shoeThumb)

        return rowView
    }

    override fun getItem(position: Int): Any {
        return shoeList[position]
    }

    override fun getItemId(position: Int): Long {
        // The row id is the item's own id converted to Long.
        return shoeList[position].id.toLong()
    }

    override fun getCount(): Int {
        return shoeList.size
    }

    fun update(data: List<ShoeFavs>){
        shoeList = data
        this.notifyDataSetChanged()
    }
}
