/*
 * Shows one mod. It reads a serialized Mod from the fragment arguments, sets the title and
 * description in either the default or the ru text according to the device language, and pages the
 * mod's images through a ViewPager2. The download button first shows a downloading label for a
 * fixed delay run by a CountDownTimer, then switches to the install label. Pressing install copies
 * the mod's asset into the app's external files directory and passes that path to the package
 * named by package_minecraft, falling back to store pages if that fails. The running timer is
 * cancelled in onDestroyView because its finish callback touches the view.
 */
package com.solrovex.chisel2mod.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.solrovex.chisel2mod.R
import com.solrovex.chisel2mod.adapters.ViewPagerAdapter
import com.solrovex.chisel2mod.entities.Mod
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 * Use the [ModFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ModFragment : Fragment() {
    val mod: Mod? = null
    /**
     * Length of the downloading phase in milliseconds; the timer ticks at half this value.
     */
    val millisDelay = 2000
    /**
     * Kept so onDestroyView can cancel a running countdown; it stays null until the first press.
     */
    private var timer: CountDownTimer? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mod, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Needs a Mod under the "mod" key, as newInstance stores it; the non-null cast throws if
        // the key is missing.
        val mod =
            arguments?.getSerializable("mod") as Mod
        val locale: Locale = Locale.getDefault()
        // displayLanguage is written in the default locale itself, so an English device gives
        // "English"; any other language selects the ru fields.
        val language: String = locale.displayLanguage
        if (language == "English") {
            requireView().findViewById<TextView>(R.id.title).text = mod.title_def
            requireView().findViewById<TextView>(R.id.textView).text = mod.desc_def
        } else {
            requireView().findViewById<TextView>(R.id.title).text = mod.title_ru
            requireView().findViewById<TextView>(R.id.textView).text = mod.desc_ru
        }
        val images = mod.images
        val adapter = ViewPagerAdapter(images, requireActivity())
        val viewPager = requireView().findViewById<ViewPager2>(R.id.view_pager)
        viewPager.adapter = adapter
        // Must run after the view exists, because the button is found through requireView.
        clickDownloadButton(mod)
    }

    override fun onDestroyView() {
        // Cancel before the view is released, since onFinish calls requireView, which throws once
        // the view is gone.
        timer?.cancel()
        super.onDestroyView()
    }

    /**
     * Builds a new fragment that carries the mod in its arguments; the fragment this is called on
     * is not changed.
     */
    fun newInstance(mod: Mod): ModFragment {
        val args = Bundle()
        args.putSerializable("mod", mod)
        val fragment = ModFragment()
        fragment.arguments = args
        return fragment
    }

    private fun clickDownloadButton(mod: Mod) {
        val button = requireView().findViewById<Button>(R.id.buttonDownload)
        button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The button's label serves as its state: the install text triggers export, and
                // any other text starts the downloading delay.
                if (requireView().findViewById<Button>(R.id.buttonDownload)
                        .getText() == getString(R.string.button_install)
                ) {
                    export(mod)
                } else {
                    requireView().findViewById<Button>(R.id.buttonDownload)
                        .setText(getString(R.string.button_downloading))
                    requireView().findViewById<Button>(R.id.buttonDownload)
                        .setClickable(false)
                    // With millisDelay 2000, the timer runs 2000 ms and ticks every 1000 ms; the
                    // ticks do nothing, and only onFinish acts.
                    timer = object : CountDownTimer(millisDelay.toLong(), (millisDelay / 2).toLong()) {
                        override fun onTick(millisUntilFinished: Long) {
                        }

                        override fun onFinish() {
                            // Restores clicks and sets the install label, so the next press goes
                            // to export.
                            requireView().findViewById<Button>(R.id.buttonDownload)
                                .setClickable(true)
                            requireView().findViewById<Button>(R.id.buttonDownload)
                                .setText(getString(R.string.button_install))
                        }
                    }.start()
                }
            }
        })
    }

    fun export(mod: Mod) {
        // For mod.file "demo.pack", the asset "files/demo.pack" is copied to the external files
        // directory as demo.pack, and its absolute path is returned.
        val importUri: String = copyRelatedAssets("files/${mod.file}")
        val launchIntent = Intent(Intent.ACTION_VIEW)
        // Limits the intent to the package whose name is in the package_minecraft string resource.
        launchIntent.setPackage(getString(R.string.package_minecraft))
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        launchIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The absolute file path is appended to the URI text as is, after "import=".
        launchIntent.setData(Uri.parse("minecraft://?=import=$importUri"))

        // If no activity in that package handles the intent, the store app is tried next, then the
        // store web page.
        try {
            startActivity(launchIntent)
        } catch (e: ActivityNotFoundException) {
            try {
                startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + getString(R.string.package_minecraft))
                ))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.package_minecraft))
                ))
            }
        }
    }

    /**
     * For "files/demo.pack", the text before the first dot is "files/demo", its second slash
     * segment gives "demo", and the text after the first dot gives "pack". Only the text between
     * the first and second dots becomes the extension.
     */
    private fun copyRelatedAssets(fullFileName: String): String {
        return getFilePath(
            requireContext().assets.open(fullFileName),
            requireContext().getExternalFilesDir(null),
            fullFileName.split(".").get(0).split("/").get(1),
            fullFileName.split(".").get(1)
        )
    }

    private fun getFilePath(
        assetInputStream: InputStream,
        appRootFolder: File?,
        fileName: String,
        extension: String
    ): String {
        val storageFile = File(appRootFolder, "$fileName.$extension")
        // Any earlier copy with the same name is overwritten. Both streams are closed by use even
        // if copying throws, and bytes move through a 4 KiB buffer.
        assetInputStream.use { FileOutputStream(storageFile).use { output -> it.copyTo(output, 4 * 1024) } }
        return storageFile.absolutePath
    }
}
