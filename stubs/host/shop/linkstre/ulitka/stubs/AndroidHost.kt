// Host stand-in for what Android does around the app: it runs the service intents that the app
// starts (creating a service once, handing each later intent to the same instance, and destroying
// one that stopped itself), answers the system's VPN consent screen with OK as the user would, and
// runs the main thread's queue.
package shop.linkstre.ulitka.stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object AndroidHost {
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** The activity in front, whose requests for a result (the VPN consent) are answered. */
    var activity: Activity? = null

    /** Runs the started service intents, stops what stopped itself, and the main looper. */
    fun pump() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            run(intent)
        }
        destroyStopped()
        activity?.let { front ->
            val request = shadowOf(front).nextStartedActivityForResult
            if (request != null) shadowOf(front).receiveResult(request.intent, Activity.RESULT_OK, null)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Pumps until [done] holds or [timeoutMs] passes; returns whether it held. */
    fun until(timeoutMs: Long = 15_000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            pump()
            if (done()) return true
            Thread.sleep(50)
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    private fun run(intent: Intent) {
        destroyStopped()
        val name = intent.component?.className ?: return
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun destroyStopped() {
        val stopped = services.filterValues { shadowOf(it.get()).isStoppedBySelf }
        stopped.forEach { (name, controller) -> services.remove(name); controller.destroy() }
    }

    /** The view and all views below it. */
    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Destroys every running service, as at the end of a run. */
    fun reset() {
        services.values.forEach { it.destroy() }
        services.clear()
    }
}
