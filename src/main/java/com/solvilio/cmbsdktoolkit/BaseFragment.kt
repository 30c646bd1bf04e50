/*
 * Gives a fragment a host taken from its parent fragment or, failing that, its context, helpers
 * that add or replace children in the child manager, and toolbar save-and-restore around
 * back-stack entries. A parent's helper sets isBaseFragmentAddedToBackStack on the child before
 * committing. When the child then attaches with that flag true, it records the action bar's
 * up-arrow state and title and routes back presses to pop its own entry. On detach it drops the
 * host, stops handling back and writes the recorded toolbar state back.
 */
package com.solvilio.cmbsdktoolkit

import android.app.ActionBar
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import androidx.activity.OnBackPressedCallback
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction

/**
 * Base fragment that keeps a reference to its host and restores the toolbar state
 * when it was added to the back stack.
 */
abstract class BaseFragment<L> : Fragment() {

	@JvmField protected var host: L? = null
	private var cachedTitle: String? = null
	private var cachedHomeAsUp: Boolean? = null
	/**
	 * Stays null unless a parent's createChildTransaction sets it, so a fragment added straight
	 * through a FragmentManager neither caches the toolbar nor takes back presses.
	 */
	internal var isBaseFragmentAddedToBackStack: Boolean? = null

	/**
	 * Enabled from the start, and registered with this fragment as lifecycle owner, so it only
	 * intercepts back while this fragment is at least started.
	 */
	private val backPressedCallback = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() {
			onBackPressed()
		}
	}

	private fun cacheToolbarState() {
		// Platform action bar first, then the support action bar
		activity?.actionBar?.let { actionBar ->
			cachedHomeAsUp = actionBar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0
			cachedTitle = actionBar.title.toString()
		} ?: (activity as? AppCompatActivity)?.supportActionBar?.let { actionBar ->
			cachedHomeAsUp = actionBar.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0
			cachedTitle = "${actionBar.title}"
		}
	}

	private fun restoreToolbarState() {
		// Nothing is restored when nothing was cached, for example when the fragment was not on a
		// back stack or the activity had no action bar.
		cachedHomeAsUp?.let { isHomeAsUp ->
			setToolbarConfiguration(isHomeAsUp, cachedTitle)
		}
	}

	private fun createChildTransaction(
		fragment: Fragment, tag: String?, addToBackStack: Boolean
	): FragmentTransaction {
		return childFragmentManager.beginTransaction().apply {
			// The tag doubles as the back-stack entry name.
			if (addToBackStack) addToBackStack(tag)
		}.also {
			// The flag is set before the caller commits, and commit runs later, so the child
			// already sees it in its own onAttach.
			if (fragment is BaseFragment<*>) {
				fragment.isBaseFragmentAddedToBackStack = addToBackStack
			} else if (fragment is BasePreferenceFragment<*>) {
				fragment.isBaseFragmentAddedToBackStack = addToBackStack
			}
		}
	}

	/**
	 * A convenient method to add a child fragment to this fragment's child [FragmentManager],
	 * just like calling [FragmentTransaction.add].
	 */
	open fun addChildFragment(
		@IdRes containerId: Int,
		fragment: Fragment,
		tag: String?,
		addToBackStack: Boolean = true
	) {
		createChildTransaction(fragment, tag, addToBackStack).apply {
			add(containerId, fragment, tag)
		}.commit()
	}

	@Suppress("UNCHECKED_CAST")
	override fun onAttach(context: Context) {
		super.onAttach(context)
		// L is erased, so this cast is unchecked: a parent or context of the wrong type is not
		// turned into null here and only fails where host is used as L.
		host = if (parentFragment != null) {
			parentFragment as? L
		} else {
			context as? L
		}
		if (isBaseFragmentAddedToBackStack == true) {
			cacheToolbarState()
			requireActivity().onBackPressedDispatcher.addCallback(this, backPressedCallback)
		}
	}

	/**
	 * Pops the parent's back stack synchronously.
	 */
	open fun onBackPressed() {
		// The manager holding this fragment, which is the parent's child manager when one of the
		// helpers added it, so this undoes that transaction.
		parentFragmentManager.popBackStackImmediate()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		@Suppress("DEPRECATION")
		setHasOptionsMenu(true)
	}

	@Suppress("DEPRECATION")
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		// Drops items added before this fragment's turn, so a subclass that overrides this should
		// add its own items after calling super.
		menu.clear()
	}

	override fun onDetach() {
		host = null
		backPressedCallback.remove()
		// Runs before super.onDetach, while activity is still reachable.
		restoreToolbarState()
		super.onDetach()
	}

	/**
	 * A convenient method to replace a child fragment in this fragment's child [FragmentManager],
	 * just like calling [FragmentTransaction.replace].
	 */
	open fun replaceChildFragment(
		@IdRes containerId: Int,
		fragment: Fragment,
		tag: String?,
		addToBackStack: Boolean = true
	) {
		createChildTransaction(fragment, tag, addToBackStack).apply {
			replace(containerId, fragment, tag)
		}.commit()
	}

	/**
	 * The platform action bar wins when present; with neither bar only the activity title changes,
	 * and a null title leaves both titles unchanged.
	 */
	open fun setToolbarConfiguration(isHomeAsUp: Boolean, title: String?) {
		activity?.actionBar?.let { actionBar ->
			actionBar.setDisplayHomeAsUpEnabled(isHomeAsUp)
			actionBar.setHomeButtonEnabled(isHomeAsUp)
			if (title != null) actionBar.setTitle(title)
		} ?: (activity as? AppCompatActivity)?.supportActionBar?.let { actionBar ->
			actionBar.setDisplayHomeAsUpEnabled(isHomeAsUp)
			actionBar.setHomeButtonEnabled(isHomeAsUp)
			if (title != null) actionBar.setTitle(title)
		}

		// Also set the activity's title
		title?.let { activity?.title = title }
	}
}
