/*
 * Watches for the system audio-becoming-noisy broadcast while enabled and relays each one through
 * the given Handler to a single-method listener. The flag c records whether the receiver is
 * registered, so repeated calls to a(...) with the same value do nothing, and the posted callback
 * checks c again so a broadcast queued before unregistering is dropped.
 */
package com.applovin.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

final class l1 {

   private final Context a;
   private final l1.a b;
   private boolean c;


   public l1(Context context, Handler handler, l1.b listener) {
      // The application context keeps the registration independent of the lifetime of the context
      // passed in.
      this.a = context.getApplicationContext();
      this.b = new l1.a(handler, listener);
   }

   public void a(boolean register) {
      if(register && !this.c) {
         this.a.registerReceiver(this.b, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
         this.c = true;
      } else if(!register && this.c) {
         this.a.unregisterReceiver(this.b);
         this.c = false;
         return;
      }

   }

   private final class a extends BroadcastReceiver implements Runnable {

      private final Handler b;
      private final l1.b a;


      public a(Handler handler, l1.b listener) {
         this.b = handler;
         this.a = listener;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         if("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
            this.b.post(this);
         }

      }

      @Override
      public void run() {
         // Only notify while the receiver is still registered.
         if(l1.this.c) {
            this.a.c();
         }

      }
   }

   public interface b {

      void c();
   }
}
