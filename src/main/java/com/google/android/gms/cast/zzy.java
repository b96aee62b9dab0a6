/*
 * Runnable that defers a call to access$5700 on the service, passing the NotificationSettings
 * captured at construction, on whatever thread later runs it.
 */
package com.google.android.gms.cast;

final class zzy implements Runnable {
   private final CastRemoteDisplayLocalService zzch;
   private final CastRemoteDisplayLocalService.NotificationSettings zzck;

   zzy(CastRemoteDisplayLocalService service, CastRemoteDisplayLocalService.NotificationSettings settings) {
      this.zzch = service;
      this.zzck = settings;
   }

   @Override
   public final void run() {
      CastRemoteDisplayLocalService.access$5700(this.zzch, this.zzck);
   }
}
