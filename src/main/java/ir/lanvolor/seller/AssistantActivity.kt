/*
 * Shows the console's report page of the seller's visits in a WebView built in code. The console
 * address is the same setting that WorkTrackingService sends to.
 */
package ir.lanvolor.seller

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

class AssistantActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply { loadUrl(getString(R.string.console) + "report") })
    }
}
