/*
 * Holds one Car and hands it to onOpen each time it is invoked.
 */
package com.prinoza.nativeapp

internal class OpenClick(
  private val onOpen: (Car) -> Unit,
  private val car: Car
) : () -> Unit {
  override fun invoke() {
    onOpen(car)
  }
}
