package shop.arif.mobile

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras it was started with, such as a notification's data, go on to MainActivity.
        startActivity(Intent(this, MainActivity::class.java).putExtras(intent))
        finish()
    }
}
