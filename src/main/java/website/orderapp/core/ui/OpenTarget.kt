package website.orderapp.core.ui

/** Screen to open, identified by an order, parcel or ride id plus an optional `kind`; every field is optional. */
data class OpenTarget(val orderId: String? = null, val parcelId: String? = null, val kind: String? = null, val rideId: String? = null)
