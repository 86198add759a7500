/*
 * List item for a divider row in the settings list, holding a height.
 */
package com.brivitor.earthquakewarning.activities.setting

class Divider(val height: Int)
