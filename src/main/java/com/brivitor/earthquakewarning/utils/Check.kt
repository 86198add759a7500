/*
 * Validates passwords as 6 to 16 letters, digits or underscores, whole string.
 */
package com.brivitor.earthquakewarning.utils

import java.util.regex.Pattern

object Check {
    /**
     * 6-16密码 a-z A-Z 0-9 _
     */
    fun isPassword(password: String): Boolean {
        return Pattern.matches("^[a-zA-Z0-9_]{6,16}", password)
    }
}
