/*
 * Holds no state, so both constructors build the same empty instance.
 */
package com.brivitor.earthquakewarning.event

class RefreshEvent() {
    constructor(text: String) : this()
}
