/*
 * Checks the main thread by comparing the main looper's thread with the current one;
 * checkMainThread throws IllegalStateException from any other thread.
 */
package threading

import android.os.Looper

object ThreadChecker
{
    fun isOnMainThread(): Boolean = Looper.getMainLooper().thread == Thread.currentThread()

    fun checkMainThread()
    {
        check(isOnMainThread()) { "Not in application's main thread" }
    }
}
