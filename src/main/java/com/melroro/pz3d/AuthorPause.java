package com.melroro.pz3d;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import zombie.network.GameClient;
import zombie.network.GameServer;

/**
 * Holds a value at zero while open and restores the saved value on close.
 */
final class AuthorPause implements AutoCloseable {
  private final IntSupplier supplier;
  private final IntConsumer consumer;
  private final int savedValue;
  private final boolean active;
  private boolean closed;

  AuthorPause(IntSupplier supplier, IntConsumer consumer) {
    // Only active when neither client nor server.
    this(supplier, consumer, !GameClient.client && !GameServer.server);
  }

  AuthorPause(IntSupplier supplier, IntConsumer consumer, boolean active) {
    this.supplier = supplier;
    this.consumer = consumer;
    this.active = active;
    // The value is captured before hold() zeroes it. It stays 0 when inactive.
    this.savedValue = active ? supplier.getAsInt() : 0;
    hold();
  }

  /** Sets the value back to zero if something changed it. */
  void hold() {
    // Callers call this repeatedly to re-zero the value. It does nothing when inactive or after
    // close.
    if (active && !closed && supplier.getAsInt() != 0) consumer.accept(0);
  }

  @Override
  public void close() {
    // Closing is idempotent. An inactive pause never writes the value.
    if (closed) return;
    closed = true;
    if (active) consumer.accept(savedValue);
  }
}
