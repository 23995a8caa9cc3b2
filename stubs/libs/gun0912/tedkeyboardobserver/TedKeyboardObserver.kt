// Stand-in for TedKeyboardObserver (gun0912.tedkeyboardobserver): only the members this app calls.
package gun0912.tedkeyboardobserver

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells whether the soft keyboard is shown, judged on every layout of the activity's window:
 * the keyboard is up when it covers more than a quarter of the window height. The listener hears
 * each change, starting from hidden.
 */
class TedKeyboardObserver(private val activity: Activity) {

    fun listen(listener: (isShow: Boolean) -> Unit) {
        val contentView = activity.findViewById<View>(android.R.id.content)!!
        var lastShown = false
        contentView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val visible = Rect()
                contentView.getWindowVisibleDisplayFrame(visible)
                val screenHeight = contentView.rootView.height
                val isShow = screenHeight - visible.bottom > screenHeight / 4
                if (isShow != lastShown) {
                    lastShown = isShow
                    listener(isShow)
                }
            }
        })
    }
}
