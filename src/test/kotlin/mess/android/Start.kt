/*
 * Starts Mess once against the StubServer under Robolectric and saves a PNG of the first screen.
 * The server is a field, so it starts when JUnit builds the test instance, before the compose rule
 * launches MainActivity.
 */
package mess.android

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import mess.stubs.server.StubConfig
import mess.stubs.server.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start (README): the server stand-in on 127.0.0.1, then MessApplication and
 * MainActivity under Robolectric; saves a screenshot of the first screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * A mess.stub.port system property, when set, picks the port; without it 0 is passed, and the
     * server's url is printed at the end.
     */
    private val server = StubServer(StubConfig(port = System.getProperty("mess.stub.port")?.toInt() ?: 0)).start()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Captures only after composition and pending work settle.
        rule.waitForIdle()
        val png = File("target/start.png").absoluteFile
        png.parentFile.mkdirs()
        // NATIVE graphics mode makes Robolectric draw real pixels, so the captured bitmap is not
        // blank.
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Mess started against the server stand-in at ${server.url}; screenshot: $png")
        server.stop()
    }
}
