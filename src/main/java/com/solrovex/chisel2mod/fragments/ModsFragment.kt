/*
 * Lists mods in a one-column grid. newInstance stores a list of ModJsonAndDb and an isFav flag in
 * the arguments, and onViewCreated builds a ModsAdapter from them. When the list is read back, any
 * element that is not a ModJsonAndDb is dropped. The RecyclerView is looked up in the host
 * activity's layout rather than in this fragment's own view.
 */
package com.solrovex.chisel2mod.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.solrovex.chisel2mod.R
import com.solrovex.chisel2mod.adapters.ModsAdapter
import com.solrovex.chisel2mod.entities.ModJsonAndDb

/**
 * A simple Fragment subclass.
 * Use the [ModsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ModsFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_mods, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateRecycler()
    }

    /**
     * The ArrayList is stored whole as a Serializable, so its elements must be serializable too,
     * as ModJsonAndDb is.
     */
    fun newInstance(mods: ArrayList<ModJsonAndDb>, isFav: Boolean): ModsFragment {
        val args = Bundle()
        args.putSerializable("mods", mods)
        args.putBoolean("isFav", isFav)
        val fragment = ModsFragment()
        fragment.arguments = args
        return fragment
    }

    private fun updateRecycler() {
        val mods =
            serializableToArrayList(arguments?.getSerializable("mods"))!!
        val isFav = requireArguments().getBoolean("isFav")
        // A span count of 1 gives a single column.
        viewManager = GridLayoutManager(activity, 1)
        viewAdapter = ModsAdapter(
            mods,
            isFav,
            requireActivity() as AppCompatActivity
        )
        // Found through the activity, so the activity layout must contain R.id.recyclerView; the
        // trailing assertion throws otherwise.
        recyclerView = activity?.findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }!!
    }

    /**
     * Returns null for anything that is not an ArrayList; for example, [modA, null, "x"] becomes
     * [modA].
     */
    private fun serializableToArrayList(serializableObject: java.io.Serializable?): ArrayList<ModJsonAndDb>? {
        if (serializableObject is ArrayList<*>) {
            return ArrayList(
                serializableObject.mapNotNull {
                    if (it is ModJsonAndDb) it else null
                }
            )
        }
        return null
    }
}
