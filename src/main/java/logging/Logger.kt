package logging

import android.util.Log

object Logger
{
    fun w(tag: String, msg: String)
    {
        Log.w(tag, msg)
    }

    fun warn(tag: String, msg: String)
    {
        Log.w(tag, msg)
    }

    fun error(tag: String, msg: String, throwable: Throwable?)
    {
        Log.e(tag, msg, throwable)
    }
}
