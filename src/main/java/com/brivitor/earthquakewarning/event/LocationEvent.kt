/*
 * Declares an empty class whose instances carry no data beyond their type.
 */
package com.brivitor.earthquakewarning.event

class LocationEvent {
}
