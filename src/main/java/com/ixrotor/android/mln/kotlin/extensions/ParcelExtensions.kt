/*
 * Builds a Parcelable.Creator from a restore lambda; a null parcel or a null result from restore
 * throws IllegalStateException, and newArray returns that many nulls.
 */
package com.ixrotor.android.mln.kotlin.extensions

import android.os.Parcel
import android.os.Parcelable

inline fun < reified VALUE > creator( crossinline restore : (Parcel) -> VALUE? ) : Parcelable.Creator< VALUE > = object :
    Parcelable.Creator<VALUE> {
    override fun createFromParcel( source: Parcel? ): VALUE =
        source?.let { restore( it ) } ?: throw IllegalStateException( "Unable to restore object from null parcel" )

    @Suppress( "RemoveExplicitTypeArguments" )
    override fun newArray( size: Int ): Array<VALUE?> = arrayOfNulls<VALUE>( size )
}
