// Stand-in for Google Play services' Task (see location/LocationServices.kt): a result that comes
// later, handed to the listeners added before or after it comes.
package com.google.android.gms.tasks

class Task<T> {

    private var complete = false
    private var result: T? = null
    private val listeners = mutableListOf<(T) -> Unit>()

    fun setResult(value: T) {
        result = value
        complete = true
        listeners.forEach { it(value) }
    }

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
        if (complete) listener(result as T) else listeners += listener
        return this
    }

    /** LocationManager reports no failure here: a missing fix comes as a null result. */
    fun addOnFailureListener(listener: (Exception) -> Unit): Task<T> = this
}
