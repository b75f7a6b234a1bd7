/*
 * Runs a splash screen that fills a progress bar and colors a loading string letter by letter over
 * a 2.5 second countdown, then opens TabActivity and finishes itself. onCreate reads the text
 * color and the loading string before it starts the timer, because every tick calls progressText,
 * which reads both.
 */
package com.solrovex.chisel2mod

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import androidx.appcompat.app.AppCompatActivity

import kotlinx.android.synthetic.main.activity_main.*

import kotlin.properties.Delegates

class MainActivity : AppCompatActivity() {
    private var tickCount = 0
    private lateinit var loadingText: String
    private var color by Delegates.notNull<Int>()

    val timeInMS = 2500
    private val progressToComplete = 100

    private var timer: CountDownTimer = object : CountDownTimer(timeInMS.toLong(), 100) {

        override fun onTick(millisUntilFinished: Long) {
            tickCount += 1

            // timeInMS / 100 gives 25 expected ticks, so tick 5 yields 5 * 100 / 25 = 20 percent,
            // computed in Int arithmetic.
            progressBar.progress = tickCount * progressToComplete / (timeInMS / 100)
            progressText(tickCount * progressToComplete / (timeInMS / 100))
        }

        override fun onFinish() {
            // The bar is forced to 100 here because the counted ticks may not reach exactly 25
            // before the timer ends.
            progressBar.progress = progressToComplete
            progressText(progressToComplete)

            val tabIntent = Intent(this@MainActivity, TabActivity::class.java)
            startActivity(tabIntent)

            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        color = textView.currentTextColor

        progressBar.max = progressToComplete
        loadingText = getString(R.string.loading_text)

        timer.start()
    }

    override fun onDestroy() {
        // Cancelling stops onFinish from launching TabActivity after this activity is already
        // gone.
        timer.cancel()
        super.onDestroy()
    }

    // Shows the already "loaded" part of the text in the original color and the rest in white
    private fun progressText(progress: Int) {
        // Each character covers 100 / length percent, so a 10-letter string at progress 20 colors
        // 20 / 10 = 2 letters.
        val indexOfChar = progress / (progressToComplete / loadingText.length)
        val coloredText = SpannableString(loadingText.subSequence(0, indexOfChar))
        coloredText.setSpan(ForegroundColorSpan(color), 0, coloredText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.text = coloredText
        val grayText = SpannableString(loadingText.subSequence(indexOfChar, loadingText.length))
        grayText.setSpan(ForegroundColorSpan(Color.WHITE), 0, grayText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.append(grayText)
    }

}
