package shop.arif.mobile

import android.app.Activity
import android.content.Intent
import android.widget.Button
import androidx.browser.customtabs.CustomTabsIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Suppress("UNCHECKED_CAST")
class ShopTest {

    private val context = RuntimeEnvironment.getApplication()

    /** Starts the activity that [intent] names, as Android would. */
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun assertOpensTab(url: String, activity: Activity) {
        val tab = shadowOf(activity).nextStartedActivity
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(Intent.ACTION_VIEW to url, tab.action to tab.dataString)
    }

    @Test
    fun launcherOpensTheStoreThroughSplash() {
        val splash = start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!) as SplashActivity
        assertTrue(splash.isFinishing)
        assertOpensTab("https://store.example", start(shadowOf(splash).nextStartedActivity) as MainActivity)
    }

    @Test
    fun urlExtraOpensThatAddressAndTheButtonTheStore() {
        val main = start(Intent(context, MainActivity::class.java).putExtra("URL", "https://store.example/sale"))
        assertOpensTab("https://store.example/sale", main)
        main.findViewById<Button>(R.id.shop).performClick()
        assertOpensTab("https://store.example", main)
    }
}
