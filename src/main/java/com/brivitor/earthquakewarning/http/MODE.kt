package com.brivitor.earthquakewarning.http

/**
 * How a network subscriber tells the user of a failure: SILENT shows nothing, TOAST shows the
 * message as a toast.
 */
enum class MODE {
    SILENT, TOAST
}
