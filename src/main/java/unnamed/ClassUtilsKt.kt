/*
 * Resolves a type reference to its Java class and swaps any primitive class for its boxed wrapper,
 * so the unchecked cast to Class<T> returns an object type.
 */
package unnamed

public fun <T> TypeReference<T>.getJavaClass(): Class<T> {
    // The cast throws ClassCastException when the receiver is not a ClassReference.
    var clazz: Class<*> = (this as ClassReference).jClass

    if (clazz.isPrimitive) {
        clazz = when (clazz.name) {
            "boolean" -> Boolean::class.javaObjectType
            "int" -> Int::class.javaObjectType
            "double" -> Double::class.javaObjectType
            "long" -> Long::class.javaObjectType
            "short" -> Short::class.javaObjectType
            "float" -> Float::class.javaObjectType
            "byte" -> Byte::class.javaObjectType
            "void" -> Void::class.javaObjectType
            "char" -> Char::class.javaObjectType
            else -> clazz
        }
    }

    @Suppress("UNCHECKED_CAST")
    return clazz as Class<T>
}
