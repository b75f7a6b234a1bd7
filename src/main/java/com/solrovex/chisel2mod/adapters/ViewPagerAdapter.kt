/*
 * Supplies a RecyclerView-based pager with one page per Images entry. Each page is inflated from
 * item_view_pager and filled with a drawable decoded from the assets images folder. The holder
 * keeps no fields, so the ImageView is looked up again on every bind.
 */
package com.solrovex.chisel2mod.adapters

import android.content.res.AssetManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.solrovex.chisel2mod.R
import com.solrovex.chisel2mod.entities.Images
import java.io.InputStream

class ViewPagerAdapter(private val images: List<Images>, private val context: FragmentActivity):
    RecyclerView.Adapter<ViewPagerAdapter.ViewPagerViewHolder>() {
    inner class ViewPagerViewHolder( itemView: View) : RecyclerView.ViewHolder(itemView) {}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewPagerViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_view_pager, parent, false)
        return ViewPagerViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewPagerViewHolder, position: Int) {
        // Asset paths are relative to the images folder, e.g. an entry "a.png" becomes
        // "images/a.png".
        val pathForImage = "images/" + images[position].image
        val imageView = holder.itemView.findViewById<ImageView>(R.id.imageView)
        setImageFromAssets(imageView, pathForImage)
    }

    override fun getItemCount(): Int {
        return images.size
    }

    /**
     * Decodes the asset into a Drawable, then closes the stream; a missing file makes open throw
     * an IOException.
     */
    private fun setImageFromAssets(itemImage: ImageView, fileName: String) {
        val assetManager: AssetManager = context.assets
        val stream: InputStream = assetManager.open(fileName)
        itemImage.setImageDrawable(Drawable.createFromStream(stream, null))
        stream.close()
    }

}
