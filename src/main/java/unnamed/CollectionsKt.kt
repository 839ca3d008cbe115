/*
 * Copies a collection's elements into an array by walking its iterator. The reported size is
 * treated only as a hint: the buffer grows by half when more elements arrive and is trimmed when
 * fewer arrive. The one-argument form returns a new array. The two-argument form fills the
 * caller's array when it is large enough, marks the end with a null slot, and otherwise allocates
 * an array of the same component type.
 */
package unnamed

/**
 * A shared zero-length result, so empty collections allocate nothing new.
 */
private val emptyArray = arrayOfNulls<Any>(0)

public fun Collection<*>.toArray(): Array<Any?> {
    val size = size

    if (size == 0) return emptyArray

    val it = iterator()
    if (!it.hasNext()) return emptyArray
    var result = arrayOfNulls<Any>(size)
    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // grow by half, capped just below Int.MAX_VALUE
            var newSize = (i * 3 + 1).ushr(1)
            // newSize can only be at most i after an overflow of i * 3 + 1, because for any
            // smaller i the value exceeds i; for example, i = 10 grows to 15.
            if (newSize <= i) {
                if (i >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else {
            if (!it.hasNext()) return result.copyOf(i)
        }
    }
}

@Suppress("UNCHECKED_CAST")
public fun Collection<*>.toArray(array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()

    val size = size

    if (size == 0) {
        if (array.size != 0) {
            array[0] = null
        }
        return array
    }

    val it = iterator()
    if (!it.hasNext()) {
        if (array.size != 0) {
            array[0] = null
        }
        return array
    }

    var result: Array<Any?>
    if (size <= array.size) {
        result = array
    } else {
        // A fresh array keeps the argument's component type, so a String array argument produces a
        // String array.
        result = java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }

    var i = 0
    while (true) {
        result[i++] = it.next()
        if (i >= result.size) {
            if (!it.hasNext()) return result
            // grow by half, capped just below Int.MAX_VALUE
            var newSize = (i * 3 + 1).ushr(1)
            if (newSize <= i) {
                if (i >= 2147483645) throw OutOfMemoryError()
                newSize = 2147483645
            }
            result = result.copyOf(newSize)
        } else {
            if (!it.hasNext()) {
                // The caller's array is returned with a null after the last element rather than
                // being copied; for example, 3 elements in a 5-slot array leave slot 3 null.
                if (result === array) {
                    array[i] = null
                    return array
                }
                return result.copyOf(i)
            }
        }
    }
}
