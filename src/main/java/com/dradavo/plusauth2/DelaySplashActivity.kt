/*
 * Splash screen that fades in two images from transparent to opaque over 1000 ms. After a 1000 ms
 * delay it starts MainActivity. It then finishes itself so the back stack no longer holds the
 * splash.
 */
package com.dradavo.plusauth2

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

class DelaySplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delay_splash)

        val imageView = findViewById<ImageView>(R.id.imageView)
        val logoView2 = findViewById<ImageView>(R.id.imageView2)
        // Both views share one animation object, so they fade in together.
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 1000
        imageView.startAnimation(animation)
        logoView2.startAnimation(animation)

        // 1 秒だけ画面が表示された後に次のアクティビティに遷移する
        Handler().postDelayed(SplashHandler(), 1000)
    }

    internal inner class SplashHandler : Runnable {
        override fun run() {
            // 次のアクティビティを起動する
            val intent = Intent(application, MainActivity::class.java)
            startActivity(intent)
            // Removes the splash from the back stack, so Back from MainActivity does not return
            // here.
            finish()
        }
    }
}
