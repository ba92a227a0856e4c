// Stand-in for Play services' Task: complete when made.
package com.google.android.gms.tasks

import android.app.Activity

fun interface OnCompleteListener {
    fun onComplete(task: Task)
}

class Task(val isSuccessful: Boolean) {
    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener) = apply { listener.onComplete(this) }
}
