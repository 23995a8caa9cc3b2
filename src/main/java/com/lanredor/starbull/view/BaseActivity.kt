package com.lanredor.starbull.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import com.akexorcist.localizationactivity.ui.LocalizationActivity
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.api.RequestCallBack
import com.lanredor.starbull.data.repository.UserRepository
import com.lanredor.starbull.interfaces.LogoutListener
import com.lanredor.starbull.view.fragment.BaseFragment

/**
 * Base of every screen: shown in the stored language (setLanguage changes it and recreates the
 * screen), and part of the user session kept by ATraderApp. The screen in front is the session's
 * listener; each touch restarts the inactivity countdown, and when it runs out a logged-in user
 * is logged out and sent to the login screen.
 */
open class BaseActivity : LocalizationActivity(), LogoutListener {

    private var progressDialog: Dialog? = null

    override fun onResume() {
        super.onResume()
        (application as ATraderApp).registerSesstionListener(this)
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        (application as ATraderApp).onUserInteracted()
    }

    override fun onDestroy() {
        hideProgressHUD()
        super.onDestroy()
    }

    /**
     * Called on the session timer's thread. Logs out as MainActivity.logOut does, unless nobody
     * is logged in.
     */
    override fun onSessionLogout() {
        runOnUiThread {
            if (UserRepository.isLogedout) return@runOnUiThread
            showProgressHUD()
            UserRepository.logout(object : RequestCallBack {
                override fun onSuccess(message: String) {
                    hideProgressHUD()
                    openActivityWithFinish(LoginActivity::class.java, true)
                }

                override fun onFailure(throwable: Throwable) {
                    hideProgressHUD()
                    AppManager.instance.showError(throwable, null)
                    openActivityWithFinish(LoginActivity::class.java, true)
                }
            })
        }
    }

    /** A spinner over the screen that blocks it until hideProgressHUD. */
    fun showProgressHUD() {
        if (progressDialog?.isShowing == true) return
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(ProgressBar(this))
        dialog.setCancelable(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        progressDialog = dialog
    }

    fun hideProgressHUD() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun showErrorDialog(message: String) {
        commonOkDialog(AppManager.instance.currentServerName, message, null).show()
    }

    /** A dialog with an OK button, built but not shown. */
    fun commonOkDialog(
        title: String?,
        message: String?,
        listener: DialogInterface.OnClickListener?
    ): AlertDialog {
        return AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .create()
    }

    /** Starts cls and closes this screen; clearTask also closes every other screen of the app. */
    fun openActivityWithFinish(cls: Class<*>, clearTask: Boolean) {
        val intent = Intent(this, cls)
        if (clearTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        finish()
    }

    /** Starts cls; a bundle goes under BaseFragment.INTENT_BUNDLE, as BaseFragment does. */
    fun openActivity(cls: Class<*>, bundle: Bundle?) {
        val intent = Intent(this, cls)
        if (bundle != null) {
            intent.putExtra(BaseFragment.INTENT_BUNDLE, bundle)
        }
        startActivity(intent)
    }

    /**
     * Shows fragment in the container in place of current. With add, fragments stay added and
     * are hidden and shown again, keeping their state; the chart (wasChart: current is the chart)
     * is removed instead and keeps its own state until it is added again. Without add, fragment
     * replaces whatever the container holds.
     */
    fun addOrReplaceFragment(
        fragment: Fragment,
        current: Fragment,
        add: Boolean,
        wasChart: Boolean,
        @IdRes containerId: Int
    ) {
        val fragmentManager = supportFragmentManager
        fragmentManager.executePendingTransactions()
        val transaction = fragmentManager.beginTransaction()
        if (!add) {
            transaction.replace(containerId, fragment, fragment.javaClass.name)
        } else if (fragment === current) {
            if (!fragment.isHidden) return
            transaction.show(fragment)
        } else {
            if (current.isAdded) {
                if (wasChart) transaction.remove(current) else transaction.hide(current)
            }
            if (fragment.isAdded) {
                transaction.show(fragment)
            } else {
                transaction.add(containerId, fragment, fragment.javaClass.name)
            }
        }
        transaction.commitAllowingStateLoss()
    }

    fun hideKeyboard() {
        val view = currentFocus ?: window.decorView
        hideKeyboardFrom(this, view)
    }

    fun hideKeyboardFrom(context: Context, view: View) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
