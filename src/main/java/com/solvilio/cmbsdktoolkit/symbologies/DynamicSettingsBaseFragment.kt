/*
 * Inflates a layout holding a progress bar and a recycler view, binds both in onViewCreated and
 * gives the list a linear layout with dividers, leaving subclasses to set the adapter and hide the
 * progress bar. showToast keeps a single toast on screen by cancelling the previous one.
 */
package com.solvilio.cmbsdktoolkit.symbologies

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solvilio.cmbsdktoolkit.BaseFragment
import com.solvilio.cmbsdktoolkit.R

/**
 * Base fragment for displaying settings lists.
 */
abstract class DynamicSettingsBaseFragment<L> : BaseFragment<L>() {

    /**
     * Recycler view to display a list of settings.
     */
    protected lateinit var recyclerView: RecyclerView
    /**
     * Bound in onViewCreated, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var progressBar: ProgressBar
    /**
     * Remembered only so the next showToast call can cancel it.
     */
    private var currentToast: Toast? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.cmbtk_fragment_recycler, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.recycler_view)
        // The divider takes the layout manager's own orientation so the lines match the scroll
        // direction.
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(requireContext(), layoutManager.orientation))
    }

    /**
     * Shows toast over any currently still visible.
     */
    protected fun showToast(message: String, duration: Int) {
        // Close any other pending toast
        currentToast?.cancel()
        // When the fragment is detached the context is null, so the earlier toast is cancelled and
        // nothing new appears.
        val ctx = context
        if (ctx != null) {
            val toast = Toast.makeText(ctx, message, duration)
            toast.show()
            currentToast = toast
        }
    }
}
