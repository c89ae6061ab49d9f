// Stand-in for the Play Core tasks API: an already successful task; listeners run when added.
package com.google.android.play.core.tasks

class Task<T>(val result: T) {
    val isSuccessful: Boolean
        get() = true

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        listener.onComplete(this)
        return this
    }
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}
