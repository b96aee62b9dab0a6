package com.ixrotor.android.mln.views.picasso

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.ixrotor.android.mln.kotlin.extensions.WeakRef
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import timber.log.Timber


/**
 * Generic target request for caching a loaded image of a known size in an object that can persist over
 * RecyclerView bindings and view pager pages.
 * The listener is held weakly and is notified through onImageUpdate when the image loads, or when a
 * previously cached image is dropped after a failed load.
 */
class PicassoCachingTarget(listener:Listener, val width:Int, val height:Int):Target {

    /**
     * Implementations are held only weakly, so the caller must keep its own strong reference or
     * updates stop arriving.
     */
    interface Listener{
        fun onImageUpdate(uri:String?, bitmap:Bitmap?)
    }

    var bitmap:Bitmap? = null
    var uri:String? = null
    private val listener:Listener? by WeakRef(listener)

    fun cancel(){
        Timber.e("canceling image request")
        Picasso.get().cancelRequest(this)
        bitmap = null
        uri = null
    }



    /**
     * Starts a load only when the uri differs from the last one asked for; repeated calls for the
     * same uri return the cached bitmap, or null while loading. A null uri clears the cache and
     * loads nothing.
     */
    fun getImage(uri:String?):Bitmap?{
        if(this.uri != uri){
            this.uri = uri
            bitmap = null
            Timber.e("Attempting to get image for uri $uri")
            uri?.let{
                Picasso.get().load(it)
                        .resize(width, height)
                        .centerCrop()
                        .noPlaceholder()
                        .into(this)
            }
        }
        return bitmap
    }


    override fun onBitmapFailed(error: Exception, errorDrawable: Drawable?) {
        Timber.e(error,"failed to load bitmap into caching target")
        // The listener is told only when a previously shown image is dropped, so a failure with
        // nothing cached stays silent.
        val updated = bitmap != null
        bitmap = null
        if(updated) listener?.onImageUpdate(uri,null)
    }

    /**
     * Picasso holds targets weakly, so this object must be kept referenced elsewhere for this
     * callback to arrive.
     */
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        this.bitmap = bitmap
        listener?.onImageUpdate(uri,bitmap)

    }

    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
        //DO NOTHING
    }

}
