/*
 * Provides a WebView that exposes an AddedWebAppInterface to page scripts under the name Added and
 * sends every link the page follows to an external viewer through the hosting Activity. It also
 * pauses or resumes itself as its window is shown or hidden. The view is built on the application
 * context, while the client holds the Activity through a weak reference.
 */
package biz.fenmeren.added.sdk.ad

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient

import biz.fenmeren.added.sdk.common.Logger
import biz.fenmeren.added.sdk.webinterface.AddedWebAppInterface

import java.lang.ref.WeakReference
import java.lang.reflect.Method

class AddedWebView : WebView {

  init {
    // The page reaches the interface only with JavaScript on.
    settings.javaScriptEnabled = true
  }

  /**
   * The passed context must be an Activity, or the cast for the client throws; the other two
   * constructors have the same rule.
   */
  constructor(context: Context) : super(context.applicationContext) {
    webViewClient = AddedWebViewClient(context as Activity)
    addJavascriptInterface(AddedWebAppInterface(context).also { it.webView = this }, "Added")
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context.applicationContext, attrs) {
    webViewClient = AddedWebViewClient(context as Activity)
    addJavascriptInterface(AddedWebAppInterface(context).also { it.webView = this }, "Added")
  }

  constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context.applicationContext, attrs, defStyle) {
    webViewClient = AddedWebViewClient(context as Activity)
    addJavascriptInterface(AddedWebAppInterface(context).also { it.webView = this }, "Added")
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)

    // Only VISIBLE and GONE are handled, so INVISIBLE leaves the view running. pauseTimers and
    // resumeTimers act on every WebView in the process.
    when(visibility){
      View.VISIBLE -> {
        try {
          val method: Method = WebView::class.java.getMethod("onResume")
          method.invoke(this)
          resumeTimers()
        } catch (e: Exception) {
          Logger.d("visibility VISIBLE $e")
        }
      }

      View.GONE -> {
        try {
          val method: Method = WebView::class.java.getMethod("onPause")
          method.invoke(this)
          pauseTimers()
        } catch (e: Exception) {
          Logger.d("visibility GONE $e")
        }
      }
    }
  }

  protected class AddedWebViewClient(activity: Activity?) : WebViewClient() {
    protected var activityRef: WeakReference<Activity?>

    init {
      activityRef = WeakReference<Activity?>(activity)
    }

    /**
     * Always returns true, so the WebView never loads the URL itself. If the Activity has been
     * collected, nothing happens, and a RuntimeException from startActivity is only logged.
     */
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
      try {
        activityRef.get()?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
      } catch (ignored: RuntimeException) {
        Logger.d("ignoring $ignored")
      }
      return true
    }
  }
}
