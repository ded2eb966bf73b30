package uk.co.elvilio.app.widget

/** One kind of widget: its kind name, whether it is the small size, and the layout it uses. */
data class WidgetKind(val kind: String, val small: Boolean, val layout: Int)
