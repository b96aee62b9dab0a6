/*
 * Runnable that sends the service's zzcc flag inside a message to access$4900. When zzcc is false
 * it also sends a second message to access$5200 and calls stopSelf on the service.
 */
package com.google.android.gms.cast;

final class zzv implements Runnable {
   private final CastRemoteDisplayLocalService zzch;

   zzv(CastRemoteDisplayLocalService service) {
      this.zzch = service;
   }

   @Override
   public final void run() {
      CastRemoteDisplayLocalService service = this.zzch;
      boolean started = this.zzch.zzcc;
      // 59 is only an initial capacity; the builder grows as needed.
      StringBuilder message = new StringBuilder(59);
      message.append("onCreate after delay. The local service been started: ");
      message.append(started);
      CastRemoteDisplayLocalService.access$4900(service, message.toString());
      if(!this.zzch.zzcc) {
         CastRemoteDisplayLocalService.access$5200(this.zzch, "The local service has not been been started, stopping it");
         this.zzch.stopSelf();
      }

   }
}
