/*
 * Opens a web address in a Custom Tab styled with the app's accent colour and a close icon, both
 * when the activity is created and when the shop button is tapped. At creation the address comes
 * from the launching intent's "URL" extra, or DEFAULT_URL when that extra is missing.
 */
package shop.arif.mobile

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

class MainActivity : AppCompatActivity() {

    companion object {
        const val DEFAULT_URL: String = "https://store.example"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val url = intent.getStringExtra("URL") ?: DEFAULT_URL
        launchArifShop(url)

        // The button ignores the intent's extra and always opens DEFAULT_URL.
        findViewById<Button>(R.id.shop).setOnClickListener {
            launchArifShop(DEFAULT_URL)
        }
    }

    private fun launchArifShop(url: String) {
        CustomTabsIntent.Builder()
                .setToolbarColor(resources.getColor(R.color.colorAccent))
                .addDefaultShareMenuItem()
                .setCloseButtonIcon(BitmapFactory.decodeResource(resources, R.drawable.arifshop_orange))
                .enableUrlBarHiding()
                .build()
                .launchUrl(this, Uri.parse(url))
    }

}
