// Stand-in for the IDE's Application: application-level services, created once.
package com.intellij.openapi.application;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public class Application {
  private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

  /** Creates an application service once, with its own coroutine scope where the constructor takes one. */
  public <T> T getService(Class<T> serviceClass) {
    return serviceClass.cast(services.computeIfAbsent(serviceClass, c -> {
      try {
        for (var constructor : c.getDeclaredConstructors()) {
          constructor.setAccessible(true);
          if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == CoroutineScope.class) {
            return constructor.newInstance(CoroutineScopeKt.CoroutineScope(
              SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault())));
          }
        }
        var constructor = c.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create service " + c.getName(), e);
      }
    }));
  }

  /** The host is never a unit test run. */
  public boolean isUnitTestMode() {
    return false;
  }
}
