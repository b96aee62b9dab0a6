/*
 * Runnable that defers a call to access$5600 on the service, passing the boolean captured at
 * construction.
 */
package com.google.android.gms.cast;

final class zzx implements Runnable {
   private final CastRemoteDisplayLocalService zzch;
   private final boolean zzcn;

   zzx(CastRemoteDisplayLocalService service, boolean flag) {
      this.zzch = service;
      this.zzcn = flag;
   }

   @Override
   public final void run() {
      CastRemoteDisplayLocalService.access$5600(this.zzch, this.zzcn);
   }
}
