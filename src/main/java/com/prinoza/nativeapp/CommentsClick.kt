/*
 * Binds one Car to the comments callback so it runs without arguments.
 */
package com.prinoza.nativeapp

internal class CommentsClick(
  private val onComments: (Car) -> Unit,
  private val car: Car
) : () -> Unit {
  override fun invoke() {
    onComments(car)
  }
}
