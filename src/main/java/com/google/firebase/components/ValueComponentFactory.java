/*
 * Wraps one object so that every create call returns that same instance and ignores the container.
 */
package com.google.firebase.components;

final class ValueComponentFactory implements ComponentFactory {

  private final Object value;

  private ValueComponentFactory(Object value) {
    this.value = value;
  }

  public static ComponentFactory of(Object value) {
    return new ValueComponentFactory(value);
  }

  @Override
  public final Object create(ComponentContainer container) {
    return value;
  }
}
