/*
 * Shows the bottom-tab screen of mods, combining mod data parsed from an asset JSON file with
 * per-mod state stored in a Room database. On a fresh start it parses the JSON, opens the database
 * and seeds it if it is empty, pairs the i-th stored row with the i-th parsed mod, and shows the
 * full list. Each tab selection re-reads the database and rebuilds those pairs before showing
 * either every mod or only favorites. The lists live in the companion object, so all instances of
 * this activity share them.
 */
package com.solrovex.chisel2mod

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.room.Room

import com.beust.klaxon.JsonReader
import com.beust.klaxon.Klaxon
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.solrovex.chisel2mod.db.AppDatabase
import com.solrovex.chisel2mod.db.Mod as DbMod
import com.solrovex.chisel2mod.entities.Mod
import com.solrovex.chisel2mod.entities.ModJsonAndDb
import com.solrovex.chisel2mod.fragments.ModsFragment
import com.solrovex.chisel2mod.utils.db
import com.solrovex.chisel2mod.utils.replaceFragment

import kotlinx.android.synthetic.main.activity_tab.*

import java.io.IOException
import java.io.StringReader

class TabActivity : AppCompatActivity() {

    private val dbName = "mods35"
    private val fileName = "data.json"

    /**
     * As companion members these lists stay in place within the same process when the activity is
     * recreated and onCreate skips rebuilding them.
     */
    companion object {
        //contains all information about mods
        var mods = arrayListOf<Mod>()

        //contains only state of mods
        private var checkedOptions = arrayListOf<DbMod>()

        //contains information of mods(which came from json) and its states which, contains to db
        private val listModJsonAndDb = arrayListOf<ModJsonAndDb>()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab)

        roundCornersTab()

        // Only a fresh start loads data and adds the first fragment; after recreation the fragment
        // manager restores the fragment that was shown.
        if (savedInstanceState == null) {
            mods = readJson()

            // isDatabaseExist also opens the shared db as a side effect, so getAll below works
            // even when no seeding happens.
            if (!isDatabaseExist())
                createDb()

            // Pairing is positional: the table must hold at least as many rows as there are mods,
            // in the same order the JSON lists them.
            checkedOptions = db?.modDao()?.getAll() as ArrayList<DbMod>
            listModJsonAndDb.clear()
            for (i in mods.indices) {
                listModJsonAndDb.add(
                    ModJsonAndDb(
                        checkedOptions[i],
                        mods[i]
                    )
                )
            }

            replaceFragment(
                this,
                ModsFragment().newInstance(
                    listModJsonAndDb,
                    false
                )
            )
        }

        selectBottomNav()
    }

    private fun roundCornersTab() {
        val bottomNavigationViewBackground = bottomNavigationView.background as MaterialShapeDrawable
        // getDimension returns pixels, and this radius is applied to only the two top corners.
        val radius = resources.getDimension(R.dimen.radius_small)

        bottomNavigationViewBackground.shapeAppearanceModel = bottomNavigationViewBackground.shapeAppearanceModel
            .toBuilder()
            .setTopRightCorner(CornerFamily.ROUNDED, radius)
            .setTopLeftCorner(CornerFamily.ROUNDED, radius)
            .build()
    }

    private fun createDb() {
        // This closes the instance opened by isDatabaseExist before a new one is built under the
        // same name.
        db?.close()
        // Main-thread queries let onCreate read rows synchronously. A schema change drops the old
        // data, so the count check then sees zero rows and the table is seeded again.
        db = Room.databaseBuilder(applicationContext, AppDatabase::class.java, dbName)
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()

        for (element in mods) {
            // Inserts one default row per parsed mod, so that row i later pairs with mods[i].
            db!!.modDao().add(DbMod(0, false))
        }
    }

    private fun isDatabaseExist(): Boolean {
        //check if db was already created
        db = Room.databaseBuilder(applicationContext, AppDatabase::class.java, dbName)
            .allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()

        // Any stored row counts as existing, so an empty table is treated like a missing database
        // and gets seeded.
        return db!!.modDao().getAllCount() > 0
    }

    private fun selectBottomNav() {
        // Each branch calls updateData first, so the list reflects the state currently stored
        // rather than the state from when the activity started.
        bottomNavigationView.setOnNavigationItemSelectedListener {
            var fragment: Fragment? = null

            when (it.itemId) {
                R.id.action_mods -> {
                    updateData()
                    fragment = ModsFragment().newInstance(
                        listModJsonAndDb,
                        false
                    )
                    val fm = supportFragmentManager
                    val ft = fm.beginTransaction()
                    ft.replace(R.id.container, fragment)
                    ft.commit()
                    return@setOnNavigationItemSelectedListener true
                }
                R.id.action_favorite -> {
                    updateData()
                    // Keeps only the pairs whose stored row is marked favorite, and passes true
                    // instead of false to newInstance.
                    val filteredListModJsonAndDb = listModJsonAndDb.filter {
                            mod -> mod.dbMod.isFavorite
                    }
                    fragment = ModsFragment().newInstance(
                        filteredListModJsonAndDb as ArrayList<ModJsonAndDb>,
                        true
                    )
                    val fm = supportFragmentManager
                    val ft = fm.beginTransaction()
                    ft.replace(R.id.container, fragment)
                    ft.commit()
                    return@setOnNavigationItemSelectedListener true
                }
            }
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.replace(R.id.container, fragment!!)
            ft.commit()
            return@setOnNavigationItemSelectedListener true
        }
    }

    private fun updateData() {
        // Uses the same positional pairing as onCreate, built from a fresh getAll, with the shared
        // list cleared and refilled in place.
        checkedOptions = db?.modDao()?.getAll() as ArrayList<DbMod>
        listModJsonAndDb.clear()
        for (i in mods.indices) {
            listModJsonAndDb.add(
                ModJsonAndDb(
                    checkedOptions[i],
                    mods[i]
                )
            )
        }
    }

    private fun readJson(): ArrayList<Mod> {
        val json = {
            var buffer: ByteArray? = null
            try {
                val jsonStream = assets.open(fileName)
                // The buffer is sized by available() and filled by a single read, then decoded as
                // UTF-8.
                buffer = ByteArray(jsonStream.available())
                jsonStream.read(buffer)
                jsonStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            String(buffer!!, Charsets.UTF_8)
        }
        val parsedMods = arrayListOf<Mod>()
        val klaxon = Klaxon()

        // Parse the json array element by element
        JsonReader(StringReader(json())).use { reader ->
            reader.beginArray {
                while (reader.hasNext()) {
                    val mod = klaxon.parse<Mod>(reader)
                    parsedMods.add(mod!!)
                }
            }
        }

        return parsedMods
    }
}
