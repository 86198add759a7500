package com.brivitor.earthquakewarning.activities.upload

/** HTTP status codes as the server repeats them in a Response's code. */
object StatusCodes {
    /** A POST that stored what it was sent answers 201 Created. */
    const val SC_POST_SUCCESS = 201
}
