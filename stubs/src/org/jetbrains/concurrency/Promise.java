// Stand-in for the IDE's Promise: already resolved with its value.
package org.jetbrains.concurrency;

import java.util.function.Consumer;

public class Promise<T> {
  private final T value;

  public Promise(T value) {
    this.value = value;
  }

  public Promise<T> onSuccess(Consumer<? super T> handler) {
    handler.accept(value);
    return this;
  }
}
