// Stand-in for React Native (stubs/): the host that loads this app's modules, which cannot run
// here, since its bridge needs native libraries and a JavaScript engine.
package com.facebook.react;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.facebook.react.jstasks.HeadlessJsTaskConfig;

/** Runs a JavaScript task for an intent, starting React Native first when it does not run. */
public abstract class HeadlessJsTaskService extends Service {

  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HeadlessJsTaskConfig taskConfig = getTaskConfig(intent);
    if (taskConfig == null) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    ReactInstanceManager reactInstanceManager =
        ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    reactInstanceManager.createReactContextInBackground();
    // The task runs before this returns; React Native starts it only after the context loads.
    reactInstanceManager.getCurrentReactContext()
        .sendToJs("task", taskConfig.getTaskKey(), taskConfig.getData());
    return START_REDELIVER_INTENT;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
