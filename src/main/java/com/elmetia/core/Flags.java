/*
 * Keeps an int bit mask under one preferences key, reached through ContextHolder, whose context
 * must already be set.
 */
package com.elmetia.core;

import com.kryptanium.util.Prefs;

// Bit flags kept in the SDK's preferences, so that they outlive a restart
public class Flags {
   private static final String KEY = "kt_flags";
   public static boolean isSet(int flag){
      return (Prefs.getPreferences(ContextHolder.getContext()).getInt(KEY, 0) & flag) != 0;
   }
   public static void set(int flag, boolean on){
      int flags = Prefs.getPreferences(ContextHolder.getContext()).getInt(KEY, 0);
      // Changes only the given bits: with 64 stored, set(128, true) commits 192, and set(64,
      // false) then commits 128.
      flags = on ? (flags | flag) : (flags & ~flag);
      Prefs.commit(Prefs.edit(ContextHolder.getContext()).putInt(KEY, flags));
   }
}
