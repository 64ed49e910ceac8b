/*
 * Stand-in for React Native's Android library (react-android is not served here): the context of a
 * running instance. It holds the registered modules by name, the current activity, the activity
 * listeners, and the JavaScript side's event listeners that emitted events reach.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {
  private final Map<String, NativeModule> modules = new ConcurrentHashMap<>();
  private final List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<>();
  private final Map<String, List<Callback>> jsListeners = new ConcurrentHashMap<>();
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) { super(base.getApplicationContext()); }

  public void registerNativeModule(NativeModule module) { modules.put(module.getName(), module); }

  public NativeModule getNativeModule(String name) { return modules.get(name); }

  public Map<String, NativeModule> getNativeModules() { return modules; }

  public Activity getCurrentActivity() { return currentActivity; }

  public void setCurrentActivity(Activity activity) { currentActivity = activity; }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityListeners.add(listener);
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : activityListeners) {
      l.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  /** The JavaScript side's DeviceEventEmitter.addListener(eventName, listener). */
  public void addJSEventListener(String eventName, Callback listener) {
    jsListeners.computeIfAbsent(eventName, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    if (jsInterface != RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("no JavaScript module " + jsInterface.getName());
    }
    RCTDeviceEventEmitter emitter = (eventName, data) -> {
      for (Callback l : jsListeners.getOrDefault(eventName, List.of())) l.invoke(data);
    };
    return jsInterface.cast(emitter);
  }
}
