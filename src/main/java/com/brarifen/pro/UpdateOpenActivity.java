/*
 * Opens SettingsActivity by class name with the mycar_updates extra, in a new task, clearing any
 * activities above an existing settings instance, then finishes itself immediately.
 */
package com.brarifen.pro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Opens the settings screen on its updates section. */
public final class UpdateOpenActivity extends Activity {
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    startActivity(
        new Intent()
            .setClassName(getPackageName(), "com.brarifen.pro.SettingsActivity")
            .putExtra("mycar_updates", true)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    finish();
  }
}
