/*
 * Launches MainActivity once in Robolectric and saves a PNG of the screen it settles on. The
 * start.files property alone decides the launch intent, with the MIME type taken from the first
 * file. The capture happens only after a fixed wait, inside the scenario, so the activity is still
 * alive when the root is drawn.
 */
package com.pelvevio.kuitvakka

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start command: launches MainActivity as Android would (startup provider first), with the
 * launcher intent or, given -Dstart.files=a.png,b.pdf, a share of those files; waits until the app
 * is idle and writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        // Sets up the startup provider under this authority so its initializers have run before
        // MainActivity is created.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelvevio.kuitvakka.androidx-startup")
        // An unset property gives an empty string, which splits to one blank entry that is
        // filtered away, so files is empty. For example, "a.png,b.pdf" gives two absolute files.
        val files = System.getProperty("start.files").orEmpty().split(",").filter { it.isNotBlank() }.map { File(it).absoluteFile }
        val mime = { f: File -> if (f.name.endsWith(".pdf", true)) "application/pdf" else "image/*" }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
            when (files.size) {
                0 -> action = Intent.ACTION_MAIN
                1 -> { action = Intent.ACTION_SEND; type = mime(files[0]); putExtra(Intent.EXTRA_STREAM, Uri.fromFile(files[0])) }
                else -> { action = Intent.ACTION_SEND_MULTIPLE; type = mime(files[0]); putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { Uri.fromFile(it) })) }
            }
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            // Waits about 5 seconds in 20 rounds of idle plus 250 ms, so work that finishes after
            // a first idle point is also drawn.
            repeat(20) { rule.waitForIdle(); Thread.sleep(250) }
            // Resolved against the working directory the test runs in.
            val out = File("target/screen.png").absoluteFile
            // PNG is lossless, so the quality value of 100 has no effect; use closes the stream
            // even if compress throws.
            out.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to $out")
        }
    }
}
