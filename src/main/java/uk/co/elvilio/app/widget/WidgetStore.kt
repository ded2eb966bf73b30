package uk.co.elvilio.app.widget

import android.content.Context
import android.content.SharedPreferences
import uk.co.elvilio.shared.elvilioJson

/**
 * Per-widget persistence in [SharedPreferences]. Two maps keyed by the widget id:
 * the [WidgetSpec] saved for the widget, and the last rendered [WidgetView]. A third slot
 * holds one pending spec with the time it was set, to be claimed by a widget of its kind.
 */
class WidgetStore(context: Context) {
    private val specs = context.getSharedPreferences("widgets", Context.MODE_PRIVATE)
    private val views = context.getSharedPreferences("widget_views", Context.MODE_PRIVATE)
    private val pin = context.getSharedPreferences("widget_pin", Context.MODE_PRIVATE)

    /**
     * Stored JSON that no longer decodes yields null rather than throwing.
     */
    fun spec(id: Int): WidgetSpec? = specs.getString(id.toString(), null)
        ?.let { runCatching { elvilioJson.decodeFromString<WidgetSpec>(it) }.getOrNull() }

    fun save(id: Int, spec: WidgetSpec) {
        specs.edit().putString(id.toString(), elvilioJson.encodeToString(spec)).apply()
    }

    fun view(id: Int): WidgetView? = views.getString(id.toString(), null)
        ?.let { runCatching { elvilioJson.decodeFromString<WidgetView>(it) }.getOrNull() }

    fun saveView(id: Int, view: WidgetView) {
        views.edit().putString(id.toString(), elvilioJson.encodeToString(view)).apply()
    }

    /**
     * The pending slot is left untouched.
     */
    fun remove(id: Int) {
        specs.edit().remove(id.toString()).apply()
        views.edit().remove(id.toString()).apply()
    }

    /** The ids that have a saved spec. */
    fun ids(): List<Int> = specs.all.keys.mapNotNull { it.toIntOrNull() }

    fun setPending(spec: WidgetSpec) {
        pin.edit().putString("spec", elvilioJson.encodeToString(spec))
            .putLong("at", System.currentTimeMillis()).apply()
    }

    /** Claim a pending spec of [kind] if it was set within the last ten minutes; the slot is
     *  cleared only when the spec is claimed. */
    fun takePending(kind: String): WidgetSpec? {
        val raw = pin.getString("spec", null) ?: return null
        val spec = runCatching { elvilioJson.decodeFromString<WidgetSpec>(raw) }.getOrNull()
            ?: return null
        // A spec of another kind stays in the slot for a widget of that kind to claim.
        if (spec.kind != kind) return null
        // A missing "at" reads as 0, so the spec counts as stale; the window is 10 * 60,000 =
        // 600,000 ms.
        val fresh = System.currentTimeMillis() - pin.getLong("at", 0L) <= 10 * 60_000L
        if (!fresh) return null
        // Clears both "spec" and "at", so a later call finds nothing to claim.
        pin.edit().clear().apply()
        return spec
    }
}
