package com.solvilio.cmbsdktoolkit

import android.content.Context
import androidx.fragment.app.DialogFragment

/**
 * Base dialog fragment that keeps a reference to its host, either the parent fragment or the context.
 */
abstract class BaseDialogFragment<L> : DialogFragment() {

    /**
     * Null whenever the host does not implement L, so callers must handle a missing listener.
     */
    @JvmField protected var host: L? = null

    override fun onDetach() {
        host = null
        super.onDetach()
    }

    @Suppress("UNCHECKED_CAST")
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment takes priority over the activity context as the listener.
        host = if (parentFragment != null) {
            parentFragment as? L
        } else {
            context as? L
        }
    }
}
