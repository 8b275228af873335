// Stand-in for play-services-tasks' TaskCompletionSource, served only as an AAR: keeps the result it is
// completed with.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    var isComplete = false
    var completedWith: T? = null

    /**
     * A second call overwrites the result, unlike Play services, which throws.
     */
    fun setResult(result: T) {
        completedWith = result
        isComplete = true
    }
}
