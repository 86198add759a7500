/*
 * Declares an empty class with no state, so only its type matters.
 */
package com.brivitor.earthquakewarning.event

class StrategyEvent {
}
