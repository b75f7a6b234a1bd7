/*
 * Shows mods as cards in a RecyclerView, each with a title and description chosen by the device's
 * display language, its first image loaded from assets, and a favorite toggle. Tapping the toggle
 * writes the new state through the database DAO and copies it into the in-memory ModJsonAndDb.
 * When isFav marks the favorites list, un-favoriting drops the card from the list instead. Tapping
 * a card replaces the container with a ModFragment for that mod and puts it on the back stack.
 */
package com.solrovex.chisel2mod.adapters

import android.content.res.AssetManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.solrovex.chisel2mod.R
import com.solrovex.chisel2mod.db.Mod
import com.solrovex.chisel2mod.entities.ModJsonAndDb
import com.solrovex.chisel2mod.fragments.ModFragment
import com.solrovex.chisel2mod.utils.getDb
import java.io.InputStream
import java.util.Locale

class ModsAdapter(
        val mods: ArrayList<ModJsonAndDb>,
        private val isFav: Boolean,
        private val context: AppCompatActivity
): RecyclerView.Adapter<ModsAdapter.ViewHolder>() {

    /**
     * Set in onCreateViewHolder, which runs before any bind, so binding compares against the
     * display language captured when a holder was created.
     */
    private var language = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_view_mod, parent, false)
        language = Locale.getDefault().displayLanguage
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Only the exact display name "English" picks the _def fields; every other language falls
        // through to the _ru fields.
        if(language == "English") {
            holder.title.text = mods[position].title_def
            holder.desc.text = mods[position].desc_def
        } else {
            holder.title.text = mods[position].title_ru
            holder.desc.text = mods[position].desc_ru
        }

        // Only the first image is shown, so a mod with an empty images list makes this index
        // throw.
        val pathForMainImage = "images/" + mods[position].images[0].image
        setImageFromAssets(holder.backgroundImage, pathForMainImage)

        val fav = AppCompatResources.getDrawable(context, R.drawable.ic_fav)
        val notFav = AppCompatResources.getDrawable(context, R.drawable.ic_not_fav)

        // The tag mirrors the drawable so the click listener can read the current state from the
        // view itself.
        if(mods[position].dbMod.isFavorite) {
            holder.favoriteImage.setImageDrawable(fav)
            holder.favoriteImage.tag = "checked"
        }
        else {
            holder.favoriteImage.setImageDrawable(notFav)
            holder.favoriteImage.tag = "unchecked"
        }

        holder.favoriteImage.setOnClickListener {
            it as ImageView
            if(it.tag == "unchecked") {
                // The row id is the adapter position plus one, e.g. the card at position 4 updates
                // row 5.
                getDb()!!.modDao().update(Mod(position + 1, true))
                it.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_fav))
                it.tag = "checked"
                mods[position].dbMod.isFavorite = true
            }
            else {
                // In the full list a checked heart just toggles back to unchecked; in the
                // favorites list the update uses the mod's stored uid and the card is removed.
                if(!isFav) {
                    getDb()!!.modDao().update(Mod(position + 1, false))
                    it.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_not_fav))
                    it.tag = "unchecked"
                    mods[position].dbMod.isFavorite = false
                } else {
                    // In the favorites list an un-favorited mod is removed from the list
                    getDb()!!.modDao().update(Mod(mods[position].dbMod.uid, false))
                    removeAt(position)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return mods.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var backgroundImage: ImageView = itemView.findViewById(R.id.mainImageView)
        var title: TextView = itemView.findViewById(R.id.titleTextView)
        var desc: TextView = itemView.findViewById(R.id.descTextView)
        var favoriteImage: ImageView = itemView.findViewById(R.id.favoriteImageView)

        init {
            itemView.setOnClickListener {
                // Read at click time rather than bind time, so removals made since binding are
                // taken into account.
                val pos = adapterPosition
                val fm = context.supportFragmentManager
                val fragmentTransaction: FragmentTransaction = fm.beginTransaction()

                fragmentTransaction.replace(R.id.container, ModFragment().newInstance(mods[pos]))

                // Lets Back pop the ModFragment and return to this list.
                fragmentTransaction.addToBackStack(null)

                fragmentTransaction.commit()
            }
        }
    }

    /**
     * Opens the asset, decodes it into a Drawable and closes the stream; a missing file makes open
     * throw an IOException.
     */
    private fun setImageFromAssets(itemImage: ImageView, fileName: String) {
        val assetManager: AssetManager = context.assets
        val stream: InputStream = assetManager.open(fileName)
        itemImage.setImageDrawable(Drawable.createFromStream(stream, null))
        stream.close()
    }

    /**
     * The backing list shrinks first so getItemCount agrees with the removal notice; the range
     * change then rebinds the later cards so their positions match the shortened list.
     */
    private fun removeAt(position: Int) {
        mods.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, mods.size)
    }

}
