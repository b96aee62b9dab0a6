/*
 * Handles the outcome of a task that stops the remote display on CastRemoteDisplayLocalService. A
 * failed task sends one message to access$4900 and, when zzbr holds a Callbacks object, reports
 * onRemoteDisplaySessionError with Status code 2202. A successful task sends a different message.
 */
package com.google.android.gms.cast;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class zzaa implements OnCompleteListener<Void> {
   private final CastRemoteDisplayLocalService zzch;

   zzaa(CastRemoteDisplayLocalService service) {
      this.zzch = service;
   }

   @Override
   public final void onComplete(@NonNull Task<Void> task) {
      if(!task.isSuccessful()) {
         CastRemoteDisplayLocalService.access$4900(this.zzch, "Unable to stop the remote display, result unsuccessful");
         if(this.zzch.zzbr.get() != null) {
            ((CastRemoteDisplayLocalService.Callbacks)this.zzch.zzbr.get()).onRemoteDisplaySessionError(new Status(2202));
         }
      } else {
         CastRemoteDisplayLocalService.access$4900(this.zzch, "remote display stopped");
      }

      // This runs after both branches, so access$6700 gets null whatever the outcome.
      CastRemoteDisplayLocalService.access$6700(this.zzch, null);
   }
}
