/*
 * Stateless marker item that places the footer row in the settings list.
 */
package com.brivitor.earthquakewarning.activities.setting

class Footer
