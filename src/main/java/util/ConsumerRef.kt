/*
 * A one-method consumer that Kotlin lambdas can implement, because it is a fun interface.
 */
package util

fun interface ConsumerRef<T>
{
    fun accept(value: T)
}
