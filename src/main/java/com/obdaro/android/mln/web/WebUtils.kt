package com.obdaro.android.mln.web

/** helpers for the app's web pages */
object WebUtils {
    /** a javascript: url that calls the page's function with the arguments as they are */
    @JvmStatic
    fun buildJsCall(function: String, vararg arguments: String): String =
            "javascript:$function(${arguments.joinToString(",")})"
}
