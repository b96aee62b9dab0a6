/*
 * Loads a content warden for the current app id and caches it. Setting appId clears the cache and
 * publishes the id on appBus. wardenObservable emits the cached warden, or else the first warden
 * loaded on the io scheduler whose id is still current. onWarden delivers that warden on the main
 * thread.
 */
package com.ixrotor.android.mln.content

import android.content.Context
import android.widget.Toast
import com.obdaro.mlndata.content.warden.CategoryConverter
import com.obdaro.mlndata.content.warden.ContentWarden
import com.obdaro.mlndata.content.warden.MlnContentSource
import com.obdaro.mlndata.network.OkNetwork
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subjects.BehaviorSubject
import timber.log.Timber
import kotlin.properties.Delegates

class Content(private val network: OkNetwork, private val appType: ContentWarden.AppType) {

    /**
     * Replays the latest app id to each new subscriber, so every load starts from the current id.
     */
    private val appBus = BehaviorSubject.create<String>("YOUR_APP_ID")

    /**
     * Written from io threads and cleared from the appId setter, both while holding the lock on
     * this Content.
     */
    @Volatile
    private var cachedWarden: ContentWarden? = null

    var appId by Delegates.observable<String>("YOUR_APP_ID") { _, old, new ->
        when (old) {
            new -> Timber.i("Ignore app id change to same value")
            else -> {
                Timber.i("Changing app id from $old -> $new")
                // Cleared under the same lock that the loader uses to check and cache, so a warden
                // for the old id is not cached after the change.
                synchronized(this@Content) { cachedWarden = null }
                appBus.onNext(new)
            }
        }
    }

    val wardenObservable: Observable<ContentWarden> by lazy {
        // emits the cached warden first, if one is already loaded
        val source = Observable.defer {
            cachedWarden?.let { Observable.just(it) } ?: Observable.empty<ContentWarden>()
        }

        val converter = CategoryConverter.Builder()
                .filterDead(true)
                .filterEmpty(true)
                .filterDeviceTypes("android")
                .filterUnknown(true)
                .filterUnsupportedRadar(false)
                .build()

        val contentSource = MlnContentSource(network, converter)
        // Each app id from the bus loads a warden off the main thread and caches it while that app
        // is still current.
        val real = appBus.asObservable()
                .observeOn(Schedulers.io())
                .flatMap { id ->
                    ContentWarden.createForApp(contentSource, id, appType)
                            .filter { warden ->
                                synchronized(this@Content) {
                                    (id == appId).also { current -> if (current) cachedWarden = warden }
                                }
                            }
                }

        Timber.i("Created lazy warden loader")
        // first() ends each subscription after one warden, so when a warden is cached the load
        // from real is dropped.
        Observable.merge(source, real).first()
    }

    fun onWarden(context: Context, body: (ContentWarden) -> Unit): Subscription {
        return wardenObservable.first()
                .toSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Timber.i("Received Warden for App ${it.getSettingForKey("name").orNull()} (${it.getSettingForKey("id").orNull()})")
                    body(it)
                }, {
                    // Any load error, including NoSuchElementException from an empty stream, is
                    // shown as a long toast instead of calling body.
                    Toast.makeText(context, it.message, Toast.LENGTH_LONG).show()
                })
    }
}
