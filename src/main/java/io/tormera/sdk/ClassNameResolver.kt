/*
 * Returns a class's Kotlin simple name. The !! throws for anonymous classes, which have no simple
 * name.
 */
package io.tormera.sdk

import kotlin.reflect.KClass

public object ClassNameResolver {
    public fun simpleNameOf(c: Class<*>): String {
        val clazz: KClass<*> = c.kotlin
        val simpleName: String? = clazz.simpleName
        return simpleName!!
    }

    public fun resolve(c: Class<*>): String = simpleNameOf(c)

    public fun tagOf(c: Class<*>): String = simpleNameOf(c)
}
