/*
 * Drives the app's launch, store-opening and push-notification paths under Robolectric, starting
 * each activity or service from what the manifest or an earlier intent names rather than by class.
 * Each path is followed as a user would take it: a launcher or notification intent starts
 * SplashActivity, whose next started intent is built as MainActivity, which must open a custom tab
 * on the expected address. Messages reach the app's Firebase service through receive. Image
 * messages are posted only after a delay, so their test polls with awaitPosted.
 */
package shop.arif.mobile

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import androidx.browser.customtabs.CustomTabsIntent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * Read fresh on each access, so it lists every notification posted so far in the test.
     */
    private val posted get() = shadowOf(manager).allNotifications

    /** Starts the activity that [intent] names, as Android would. */
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    /**
     * Takes the next activity started from the given one and checks it is a custom tab; pairing
     * action with address checks both in one assertion.
     */
    private fun assertOpensTab(url: String, activity: Activity) {
        val tab = shadowOf(activity).nextStartedActivity
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(Intent.ACTION_VIEW to url, tab.action to tab.dataString)
    }

    /** Hands a message to the service that the manifest registers for Firebase, as Firebase would. */
    private fun receive(vararg fields: Pair<String, String>) {
        // single fails the test if this package registers no service, or more than one, for the
        // messaging action.
        val entry = context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0).single()
        Robolectric.buildService(Class.forName(entry.serviceInfo.name) as Class<FirebaseMessagingService>).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { fields.forEach { putString(it.first, it.second) } }))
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

    @Test
    fun notificationOpensItsUrlAndDataOnlyMessagePostsNothing() {
        // Without gcm.n.e set to 1 the message is data-only, so nothing is posted.
        receive("URL" to "https://store.example/sale")
        assertEquals(0, posted.size)

        // Two notification messages arrive, yet only one notification may remain and it carries
        // the later URL, so the later one replaces the earlier.
        receive("gcm.n.e" to "1", "URL" to "https://store.example/old")
        receive("gcm.n.e" to "1", "gcm.n.title" to "Sale", "gcm.n.body" to "Half price", "URL" to "https://store.example/sale")
        val notification = posted.single()
        val channel = manager.getNotificationChannel(notification.channelId)
        assertEquals(listOf(R.string.channel_id_default, R.string.channel_name_default, R.string.channel_description_default)
            .map(context::getString), listOf(channel.id, channel.name, channel.description))
        val extras = notification.extras
        assertEquals("Sale/Half price", "${extras[Notification.EXTRA_TITLE]}/${extras[Notification.EXTRA_TEXT]}")
        assertEquals(Notification.BigTextStyle::class.java.name, extras.getString(Notification.EXTRA_TEMPLATE))
        // The content intent starts SplashActivity, and the sale page opens only because its URL
        // extra is forwarded to MainActivity.
        val splash = start(shadowOf(notification.contentIntent).savedIntent) as SplashActivity
        assertOpensTab("https://store.example/sale", start(shadowOf(splash).nextStartedActivity))
    }

    /**
     * Polls up to 500 times, 20 ms apart, for about 10 seconds, idling the main looper each time
     * so work queued there can post. It never fails by itself and leaves a timeout to the
     * assertions after it.
     */
    private fun awaitPosted(done: (Notification) -> Boolean) =
        repeat(500) { if (posted.none(done)) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }

    @Test
    fun imageNotificationWaitsForItsImageOrPostsWithoutOneThatFails() {
        val png = context.resources.openRawResource(R.drawable.arifshop_orange).readBytes()
        // Port 0 lets the system pick a free port, and the handler serves the same PNG for every
        // path.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        receive("gcm.n.e" to "1", "gcm.n.image" to "http://127.0.0.1:${server.address.port}/sale.png")
        // Nothing is posted until the image has been fetched.
        assertEquals(0, posted.size)
        awaitPosted { true }
        // Once the server stops, the next image address is unreachable, so that fetch fails.
        server.stop(0)
        assertNotNull(posted.single().extras.getParcelable(Notification.EXTRA_PICTURE))
        assertNotNull(posted.single().getLargeIcon())

        receive("gcm.n.e" to "1", "gcm.n.title" to "Sale", "gcm.n.image" to "http://127.0.0.1:${server.address.port}/gone.png")
        // Waiting on the title tells the new notification from the earlier one, which it replaces.
        // Even though its image failed, it is still posted, without a picture.
        awaitPosted { it.extras[Notification.EXTRA_TITLE] == "Sale" }
        assertNull(posted.single().extras.getParcelable(Notification.EXTRA_PICTURE))
    }
}
