/*
 * A title and content pair with a showArrow flag that defaults to true; equals ignores that flag.
 */
package com.brivitor.earthquakewarning.activities.setting.vb

data class SelectItem(
        var title: String,
        var content: String
) {
    var showArrow = true

    constructor(showArrow: Boolean, title: String, content: String) : this(title, content) {
        this.showArrow = showArrow
    }
}
