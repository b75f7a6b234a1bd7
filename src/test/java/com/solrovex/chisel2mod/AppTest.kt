/*
 * Robolectric tests that drive the splash screen and the tab activity through their views and
 * check the splash progress, the stored catalogue, favourites, the detail screen and the install
 * flow. The helpers build activities, move the main looper clock forward so that posted work runs,
 * and read cards from the list's view holders. State read back from the database through getDb()
 * is compared with what the cards show. After every click or tab change the tests call idle before
 * asserting, so the resulting work has run.
 */
package com.solrovex.chisel2mod

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.graphics.Color
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.RoundedCornerTreatment
import com.solrovex.chisel2mod.adapters.ModsAdapter
import com.solrovex.chisel2mod.utils.getDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Used only by onlyAppFor to register fake activities with the shadow package manager.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The default locale is JVM-wide and one test switches it to Russian, so it is reset after
     * each test to keep the other tests in English.
     */
    @After
    fun resetLocale() = Locale.setDefault(Locale.US)

    /**
     * Advances the main looper clock by ms and runs every task that falls due; with 0 it runs only
     * the tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * setup() runs create, start and resume, and the idle afterwards lets work posted during
     * startup, such as filling the list, finish before views are read.
     */
    private fun startTab(intent: Intent? = null): TabActivity =
        Robolectric.buildActivity(TabActivity::class.java, intent).setup().get().also { idle() }

    private fun list(activity: TabActivity) = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, and the
     * cast then throws, so the tests only use positions 0 to 2.
     */
    private fun card(activity: TabActivity, position: Int) =
        list(activity).findViewHolderForAdapterPosition(position) as ModsAdapter.ViewHolder

    /**
     * Reads the title of every adapter item in position order, which relies on all items being
     * bound.
     */
    private fun titles(activity: TabActivity) =
        (0 until list(activity).adapter!!.itemCount).map { card(activity, it).title.text.toString() }

    /**
     * Favourite uids in the order the DAO returns them, read from the database rather than from
     * the icons.
     */
    private fun favourites() = getDb()!!.modDao().getAll().filter { it.isFavorite }.map { it.uid }

    private fun selectTab(activity: TabActivity, id: Int) {
        // Setting selectedItemId fires the navigation listener as a tap would, and idle lets the
        // fragment swap finish.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = id
        idle()
    }

    // Job 1
    @Test
    fun splashFillsTheBarColoursTheTextAndOpensTheTabs() {
        // A splash destroyed before its wait runs out must start nothing, even after 3000 ms pass.
        val left = Robolectric.buildActivity(MainActivity::class.java).setup()
        left.pause().stop().destroy()
        idle(3000)
        assertNull(shadowOf(left.get()).nextStartedActivity)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.textView)
        val ownColour = text.currentTextColor
        idle(1000)
        val progress = activity.findViewById<ProgressBar>(R.id.progressBar).progress
        // After 1000 ms the bar is expected to be somewhere between 30 and 50.
        assertTrue(progress in 30..50)
        assertEquals(activity.getString(R.string.loading_text), text.text.toString())
        fun colourAt(i: Int) = (text.text as Spanned).getSpans(i, i + 1, ForegroundColorSpan::class.java).last().foregroundColor
        // Example: with progress 40, character 3 has the text's own colour and character 4 is
        // white, so the colour moves one character for every 10 points.
        assertEquals(ownColour, colourAt(progress / 10 - 1))
        assertEquals(Color.WHITE, colourAt(progress / 10))

        // After 3000 ms in total the bar is full, the whole text has its own colour, the tab
        // activity is started and the splash is finishing.
        idle(2000)
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals(ownColour, colourAt(text.text.length - 1))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TabActivity::class.java.name, next.component!!.className)
        assertTrue(activity.isFinishing)
    }

    // Job 2
    @Test
    fun catalogueFromTheSplashStoresOneRowPerModAndShowsACardEach() {
        val splash = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(3000)
        // The splash's own intent is passed on, so the tab activity gets whatever extras the
        // splash sends.
        val activity = startTab(shadowOf(splash).nextStartedActivity)
        assertEquals(listOf(1, 2, 3), getDb()!!.modDao().getAll().map { it.uid })
        assertEquals(listOf("Stone Blocks", "Wood Panels", "Glass Windows"), titles(activity))
        val first = card(activity, 0)
        assertEquals("Carved stone blocks in new patterns.", first.desc.text.toString())
        assertTrue(first.backgroundImage.drawable != null)

        val background = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).background
        val shape = (background as MaterialShapeDrawable).shapeAppearanceModel
        val radius = activity.resources.getDimension(R.dimen.radius_small)
        assertTrue(shape.topLeftCorner is RoundedCornerTreatment && shape.topRightCorner is RoundedCornerTreatment)
        // The rectangle only affects relative corner sizes, so this passes only if the top corners
        // use the absolute radius_small size.
        assertEquals(radius, shape.topRightCornerSize.getCornerSize(android.graphics.RectF(0f, 0f, 500f, 500f)))

        // A second start must not insert the catalogue again, so the row count stays at 3.
        startTab()
        assertEquals(3, getDb()!!.modDao().getAllCount())
    }

    @Test
    fun otherLanguagesShowTheRussianTextsOnCardsAndDetail() {
        // Set before the activity starts, so the cards and the detail load the Russian texts.
        Locale.setDefault(Locale("ru"))
        val activity = startTab()
        assertEquals(listOf("Каменные блоки", "Деревянные панели", "Стеклянные окна"), titles(activity))
        card(activity, 0).itemView.performClick()
        idle()
        assertEquals("Резные каменные блоки с новыми узорами.", activity.findViewById<TextView>(R.id.textView).text.toString())
    }

    // Job 3
    @Test
    fun favouritesAreStoredListedRemovedAndKept() {
        val activity = startTab()
        // Positions 0 and 2 map to uids 1 and 3.
        card(activity, 0).favoriteImage.performClick()
        card(activity, 2).favoriteImage.performClick()
        assertEquals(listOf(1, 3), favourites())
        assertEquals("checked", card(activity, 2).favoriteImage.tag)
        assertEquals(R.drawable.ic_fav, shadowOf(card(activity, 2).favoriteImage.drawable).createdFromResId)

        // The favourites tab lists only favourites, and un-favouriting there removes the card once
        // the looper has idled.
        selectTab(activity, R.id.action_favorite)
        assertEquals(listOf("Stone Blocks", "Glass Windows"), titles(activity))
        card(activity, 0).favoriteImage.performClick()
        idle()
        assertEquals(listOf("Glass Windows"), titles(activity))
        assertEquals(listOf(3), favourites())

        // Back in the full list all three cards are present, and only the third is checked.
        selectTab(activity, R.id.action_mods)
        assertEquals(3, list(activity).adapter!!.itemCount)
        assertEquals(listOf("unchecked", "unchecked", "checked"), (0..2).map { card(activity, it).favoriteImage.tag })

        // A fresh activity reads the favourite state back from the database.
        val again = startTab()
        assertEquals(listOf(3), favourites())
        assertEquals("checked", card(again, 2).favoriteImage.tag)
    }

    @Test
    fun unFavouritingInTheFullListKeepsTheCard() {
        val activity = startTab()
        val heart: ImageView = card(activity, 1).favoriteImage
        // Two clicks toggle the heart on and off again, and the full list keeps the card.
        heart.performClick()
        heart.performClick()
        assertEquals(3, list(activity).adapter!!.itemCount)
        assertEquals(R.drawable.ic_not_fav, shadowOf(heart.drawable).createdFromResId)
        assertEquals(emptyList<Int>(), favourites())
    }

    // Jobs 4 and 5
    private fun openSecondMod(): TabActivity {
        val activity = startTab()
        // Position 1 is the second catalogue row, "Wood Panels".
        card(activity, 1).itemView.performClick()
        idle()
        return activity
    }

    /**
     * Taps download, waits 2000 ms, taps install and returns the intent that was started.
     */
    private fun install(activity: TabActivity): Intent {
        val button = activity.findViewById<Button>(R.id.buttonDownload)
        button.performClick()
        idle(2000)
        button.performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun detailShowsTheModAndBackReturnsToTheList() {
        val activity = openSecondMod()
        assertEquals("Wood Panels", activity.findViewById<TextView>(R.id.title).text.toString())
        assertEquals("Wooden panels and planks with carved faces.", activity.findViewById<TextView>(R.id.textView).text.toString())
        assertEquals(3, activity.findViewById<ViewPager2>(R.id.view_pager).adapter!!.itemCount)

        activity.findViewById<Button>(R.id.buttonDownload).performClick()
        // Going back during a download removes the detail screen and shows the list again.
        activity.onBackPressedDispatcher.onBackPressed()
        idle(2000)
        assertNull(activity.findViewById(R.id.buttonDownload))
        assertEquals(listOf("Stone Blocks", "Wood Panels", "Glass Windows"), titles(activity))
    }

    @Test
    fun downloadThenInstallCopiesTheFileAndOpensTheGame() {
        val activity = openSecondMod()
        val button = activity.findViewById<Button>(R.id.buttonDownload)
        assertEquals("Download", button.text.toString())
        button.performClick()
        assertEquals(activity.getString(R.string.button_downloading), button.text.toString())
        // The button cannot be clicked while the download runs.
        assertFalse(button.isClickable)
        idle(2000)
        assertEquals(activity.getString(R.string.button_install), button.text.toString())
        button.performClick()

        // Install copies the matching asset byte for byte into the external files directory and
        // then opens the game package with a view intent that carries the copy's path.
        val copy = File(activity.getExternalFilesDir(null), "wood_panels.mcaddon")
        assertTrue(copy.readBytes().contentEquals(activity.assets.open("files/wood_panels.mcaddon").readBytes()))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(activity.getString(R.string.package_minecraft), intent.`package`)
        assertEquals("minecraft://?=import=${copy.absolutePath}", intent.data.toString())
    }

    private fun onlyAppFor(scheme: String) {
        // With checkActivities(true), starting an intent that no activity resolves throws, so
        // registering a single viewer for one scheme decides which fallback succeeds.
        shadowOf(app).checkActivities(true)
        val component = ComponentName("com.example.$scheme", "Viewer")
        val filter = IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        }
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
    }

    @Test
    fun withoutTheGameTheStoreAppOpens() {
        // Only the market scheme resolves, so the game intent fails and the store app intent is
        // the one started.
        onlyAppFor("market")
        val intent = install(openSecondMod())
        assertEquals("market://details?id=com.mojang.minecraftpe", intent.data.toString())
    }

    @Test
    fun withoutAStoreAppTheStorePageOpens() {
        // Only https resolves, so install falls back to the store web page.
        onlyAppFor("https")
        val intent = install(openSecondMod())
        assertEquals("https://play.google.com/store/apps/details?id=com.mojang.minecraftpe", intent.data.toString())
    }
}
