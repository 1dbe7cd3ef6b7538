// Stand-in for the Android host (Robolectric plays the device): the start of the app. It does the
// host's part only: it sets the app's settings, creates MainActivity, gives it the video surface and
// the H.264 decoder that Robolectric lacks, turns the main looper, prints each status change and
// writes a screenshot. Run: mvn -B test -Dtest=AppStart -Dstart.seconds=20 (see README.md).
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braroza.cosmoviewerng.AppSettings
import com.braroza.cosmoviewerng.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSurfaceView

/** The host's parts that Robolectric does not do by itself; the tests use them too. */
object Host {
    /** Registers an H.264 decoder with Robolectric's MediaCodec shadows (it passes input on). */
    fun registerDecoder() {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName("host.avc.decoder")
                .setIsEncoder(false)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface))
                        .build()
                )
                .build()
        )
        ShadowMediaCodec.addDecoder(
            "host.avc.decoder",
            ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024) { input, output ->
                output.put(input)
            }
        )
    }

    /** Sets the app's settings, then creates MainActivity the way a device starts it, with a decoder and a surface. */
    internal fun launch(box: String, settings: AppSettings.() -> Unit = {}): ActivityController<MainActivity> {
        AppSettings(RuntimeEnvironment.getApplication()).apply {
            directDiscoveryEnabled = true
            directDiscoveryHost = box
            settings()
        }
        registerDecoder()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().onWindowFocusChanged(true)
        attachSurface(controller.get())
        return controller
    }

    private fun surfaceHolder(activity: MainActivity) =
        (shadowOf(views(activity.window.decorView).filterIsInstance<SurfaceView>().first()) as ShadowSurfaceView).fakeSurfaceHolder

    /** Calls the surface callbacks that a device's window would call. */
    fun attachSurface(activity: MainActivity) {
        val holder = surfaceHolder(activity)
        val surface = Surface(SurfaceTexture(0))
        val withSurface = object : android.view.SurfaceHolder by holder {
            override fun getSurface() = surface
        }
        holder.callbacks.forEach { it.surfaceCreated(withSurface) }
    }

    /** Calls the callbacks that a device's window calls when its surface goes. */
    fun detachSurface(activity: MainActivity) {
        val holder = surfaceHolder(activity)
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
    }

    /** Runs the main looper for the given time while the app's threads work. */
    fun turn(millis: Long, step: Long = 50, until: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end && !until()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(step)
        }
    }

    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    /** The first shown view whose text is the given text. */
    fun viewWithText(root: View, text: String): View? =
        views(root).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    fun screenshot(root: View, file: File) {
        val width = 1280
        val height = 720
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val seconds = System.getProperty("start.seconds", "15").toLong()
        val controller = Host.launch(System.getProperty("start.box", "127.0.0.1:5252")) {
            System.getProperty("start.gamepad")?.let {
                enableGamepad = true
                selectedGamepadDescriptor = it
            }
        }
        val activity = controller.get()
        val connect = System.getProperty("start.connect") == "true"
        var shown = ""
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Host.turn(100)
            val state = activity.currentState
            val line = listOfNotNull(state.lastStatusText, state.errorMessage, state.codecName).joinToString(" | ")
            if (line != shown) {
                shown = line
                println("status: $line  devices: ${state.devices.joinToString { "${it.displayName} ${it.id}" }}")
            }
            if (connect && state.connectedDevice == null && state.devices.isNotEmpty()) {
                Host.viewWithText(activity.window.decorView, state.devices.first().displayName)
                    ?.let { (it.parent as View).performClick() }
            }
        }
        val file = File(System.getProperty("start.screenshot", "target/screenshot.png"))
        Host.screenshot(activity.window.decorView, file)
        println("screenshot: ${file.absolutePath}")
        controller.pause().stop().destroy()
    }
}
