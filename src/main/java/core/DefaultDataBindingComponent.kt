/*
 * Lets layouts bind a url attribute that makes a WebView load it.
 */
package core

import android.webkit.WebView
import androidx.databinding.BindingAdapter

object DefaultDataBindingComponent {

    @JvmStatic
    @BindingAdapter("url")
    fun WebView.url(url: String) {
        loadUrl(url)
    }

}
