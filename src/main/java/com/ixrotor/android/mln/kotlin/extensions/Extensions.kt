/*
 * General Android helpers for views, WebView setup, styled attributes, fragment arguments,
 * preferences, notifications, integer ranges and parcels, each standalone.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.app.Fragment
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.TypedArray
import android.os.Build
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import android.support.annotation.StyleableRes
import android.support.v4.content.ContextCompat
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView

import java.io.File

/**
 * Returns null for a null view; otherwise gives class name, hash code as eight hex digits,
 * resName() and the parent-relative bounds.
 */
fun View?.logBounds() = if ( this == null ) null else "[${javaClass.simpleName}@${String.format("%08x", hashCode() )} (${resName()}) $left,$top - $right,$bottom]"

/**
 * The product of size and density is truncated by toInt(), not rounded.
 */
fun Context.dp( size : Int ) = ( size * density ).toInt()

fun WebView.articleConfig( cachePath : File ) {
    settings.apply {
        javaScriptEnabled = true
        cacheMode = WebSettings.LOAD_NO_CACHE
        domStorageEnabled = true
        databaseEnabled = true
        setAppCacheEnabled(true)
        setAppCachePath( cachePath.absolutePath )
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        setRenderPriority(WebSettings.RenderPriority.HIGH)
        pluginState = WebSettings.PluginState.ON
    }
    isFocusable = true
    isFocusableInTouchMode = true
    scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    isHorizontalScrollBarEnabled = false
    isVerticalScrollBarEnabled = false
    requestFocus( View.FOCUS_DOWN )
    // On each down or up event the view takes focus back if it lost it; returning false lets the
    // WebView still handle the touch itself.
    setOnTouchListener { v, event -> when ( event.action ) {
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
            if ( !v.hasFocus() ) {
                v.requestFocus()
            }
        }
    }; false }
}

/**
 * Obtains the TypedArray for this AttributeSet, which may be null, runs parse on it and recycles
 * it before returning, so the parsed value must not keep using the array.
 */
inline fun <VALUE> AttributeSet?.styledAttributes( context: Context, @StyleableRes style : IntArray , parse : TypedArray.() -> VALUE ) : VALUE {

    val t = context.obtainStyledAttributes( this, style )
    val value = t.parse()
    t.recycle()
    return value

}

/**
 * Fills the given bundle or a new one through body, sets it as the fragment's arguments and
 * returns the fragment for chaining; a passed bundle is changed in place.
 */
fun <T: android.support.v4.app.Fragment> T.setArgs( args : Bundle? = null, body : (Bundle) -> Unit ) : T {
    val bundle = args ?: Bundle()
    body( bundle )
    setArguments( bundle )
    return this
}

/**
 * Same as above for the platform android.app.Fragment.
 */
fun <T: Fragment> T.setArgs( args : Bundle? = null, body : (Bundle) -> Unit ) : T {
    val bundle = args ?: Bundle()
    body( bundle )
    setArguments( bundle )
    return this
}

/**
 * Looks up the preference by the string of the key resource and casts it to PREF; a missing
 * preference and one of another type both throw, naming the key's entry.
 */
inline fun < reified PREF : Preference> PreferenceFragmentCompat.findPref( @StringRes key : Int ) = findPreference( getString( key ) ) as? PREF ?: throw IllegalStateException( "Unable to find preference for ${resources.getResourceEntryName( key )}" )

/**
 * Also runs body on the found preference and returns it.
 */
inline fun < reified PREF : Preference> PreferenceFragmentCompat.findPref( @StringRes key : Int, body : PREF.() -> Unit ) = findPreference( getString( key ) ).let{ it as? PREF ?: throw IllegalStateException( "Unable to find preference for ${resources.getResourceEntryName( key )}" ) }.apply( body )

/**
 * Calls guarded only when every argument is non-null, handing them over as non-null types;
 * otherwise returns null, as it also does when guarded itself returns null.
 */
inline fun <A, B, RETURN> guardLet(a: A?, b: B?, guarded: (A, B) -> RETURN ) = if ( a != null && b != null ) guarded( a, b ) else null
inline fun <A, B, C, RETURN> guardLet(a: A?, b: B?, c: C?, guarded: (A, B, C) -> RETURN ) = if ( a != null && b != null  && c != null ) guarded( a, b, c ) else null
inline fun <A, B, C, D, RETURN> guardLet(a: A?, b: B?, c: C?, d: D?, guarded: (A, B, C, D) -> RETURN ) = if ( a != null && b != null  && c != null  && d != null ) guarded( a, b, c, d ) else null

@Suppress("NOTHING_TO_INLINE")
inline fun Context.findDrawable( @DrawableRes id : Int ) = ContextCompat.getDrawable( this, id ) ?: throw IllegalStateException("Unable to find drawable with id ${resources.getResourceName( id ) ?: id.toString( 16 ) }" )

/**
 * Channel groups exist only from API 26, so lower versions get null; otherwise the first group
 * with a matching id, or null.
 */
inline fun NotificationManager.getChannelGroup( groupId: String ) = if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) notificationChannelGroups.firstOrNull { it.id == groupId } else null

/**
 * Before API 26 every channel counts as enabled; from then on a missing channel is treated as
 * IMPORTANCE_NONE and so reports disabled.
 */
inline fun NotificationManager.isChannelEnabled(channelId: String): Boolean = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true else  ( getNotificationChannel(channelId)?.importance ?: NotificationManager.IMPORTANCE_NONE ) != NotificationManager.IMPORTANCE_NONE

inline fun NotificationChannel.isChannelEnabled() = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true else  importance != NotificationManager.IMPORTANCE_NONE

/**
 * Picks an integer from start to endInclusive inclusive: for 1..6, Math.random() in [0,1) scales
 * to [0,6), plus 1 gives [1,7), and toInt() yields 1 to 6.
 */
fun ClosedRange<Int>.random() =  ( Math.random() * ( this.endInclusive + 1 - start ) + start ).toInt()

/**
 * Percent is clamped to 0..1 and scaled by the width end + 1 - start; for 0..9 and 0.5 the result
 * is 0 + (10 * 0.5) = 5.
 */
fun ClosedRange<Int>.valueAt( percent : Float ) = start + ( ( this.endInclusive + 1 - start ) * percent.coerceIn( 0f, 1f ) ).toInt()

/**
 * Inverse of valueAt: for 0..9, value 5 gives 5 / 10 = 0.5; values are not clamped, so
 * out-of-range input gives ratios below 0 or above 1.
 */
fun ClosedRange<Int>.ratioOf( value : Int ) = ( value - start ).toFloat() / ( this.endInclusive + 1 - start )

/**
 * Booleans travel as an int, 1 or 0, and must be read back at the same position.
 */
fun android.os.Parcel.writeBool( value : Boolean )  = writeInt( if ( value ) 1 else 0 )

/**
 * Only 1 counts as true.
 */
fun android.os.Parcel.readBool() = readInt() == 1
