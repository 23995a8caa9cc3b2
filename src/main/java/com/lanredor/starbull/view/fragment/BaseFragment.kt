/*
 * Base class that fragments extend to share keyboard control, activity launching, fragment
 * replacement and toolbar title handling. A subclass sets title, and whenever the fragment is
 * shown again after being hidden, onHiddenChanged writes that title into the host's toolbar text.
 */
package com.lanredor.starbull.view.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lanredor.starbull.view.MainActivity

open class BaseFragment : Fragment() {

    /**
     * Text that onHiddenChanged restores into the toolbar.
     */
    var title: String = ""

    // function to hide keyboard
    protected fun hideKeyboardFrom(context: Context, view: View) {
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    // function to show keyboard
    protected fun showKeyboard(context: Context) {
        val imm: InputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput toggles the keyboard, so calling this while it is already showing can
        // hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
    }

    protected fun openActivity(context: Context?, mClass: Class<*>?) {
        val intent = Intent(context, mClass)
        startActivity(intent)
    }

    protected fun openActivity(context: Context?, mClass: Class<*>?, bundle: Bundle?) {
        val intent = Intent(context, mClass)
        // The receiving activity must read the bundle back under the INTENT_BUNDLE key.
        intent.putExtra(INTENT_BUNDLE, bundle)
        startActivity(intent)
    }

    protected fun replaceFragment(fragment: Fragment, addToBackStack: Boolean, idContainer: Int) {
        // The fragment must be attached, or activity!! throws.
        val transaction = activity!!.supportFragmentManager.beginTransaction()
        // The fragment's qualified class name serves as both its tag and its back stack entry
        // name.
        transaction.replace(idContainer, fragment, fragment::class.qualifiedName)
        if (addToBackStack) {
            transaction.addToBackStack(fragment::class.qualifiedName)
        }
        transaction.commitAllowingStateLoss()
    }

    protected fun toolBar(): TextView? {
        val act = activity ?: return null
        // The cast assumes the host is MainActivity; an unattached fragment gets null instead.
        return (act as MainActivity).toolBarText
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            val toolbar = toolBar()
            toolbar?.text = title
        }
    }

    companion object {
        const val INTENT_BUNDLE = "intent.bundle"
    }
}
