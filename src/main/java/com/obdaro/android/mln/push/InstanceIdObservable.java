/*
 * Wraps a blocking instance-ID token request in a deferred Observable that runs on the io
 * scheduler. Each subscription runs call() and fetches a token off the main thread. The stream
 * emits one Optional, which is absent when the context is gone, the Play Services check fails, or
 * the request throws.
 */
package com.obdaro.android.mln.push;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;
import com.google.common.base.Optional;

import java.io.IOException;
import java.lang.ref.WeakReference;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

import timber.log.Timber;

public class InstanceIdObservable implements Func0<Observable<Optional<String>>> {

  public static Observable<Optional<String>> create(Context context, String senderId) {
    return Observable.defer(new InstanceIdObservable(context, senderId))
        .subscribeOn(Schedulers.io());
  }

  /**
   * Held weakly, so a pending subscription does not keep the caller's context alive.
   */
  private final WeakReference<Context> wContext;
  private final String senderId;

  private InstanceIdObservable(Context context, String senderId) {
    this.senderId = senderId;
    this.wContext = new WeakReference<>(context);
  }

  @Override
  public Observable<Optional<String>> call() {
    Context context = wContext.get();
    Optional<String> instanceId = Optional.absent();
    if (context != null && PushUtils.checkPlayServices(context)) {
      InstanceID instance = InstanceID.getInstance(context);
      if (instance != null) {
        try {
          String gcmToken = instance.getToken(
              senderId,
              "GCM",
              null
          );
          instanceId = Optional.fromNullable(gcmToken);
        } catch (IOException e) {
          Timber.d("exception during token acquisition!");
          e.printStackTrace();
        }
      }
    }
    return Observable.just(instanceId);
  }
}
