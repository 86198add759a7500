// Stand-in for the maker's MVP library, written from the app's calls: names the presenters a view creates.
package com.brivitor.library.mvp

import kotlin.reflect.KClass

/**
 * Kotlin, not Java: callers write both `presenter = X::class` and `presenter = [X::class]`, and only
 * a vararg element takes both. Java sees `Class<?>[] presenter()`.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class CreatePresenter(vararg val presenter: KClass<*>)
