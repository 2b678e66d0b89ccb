/*
 * Captures a Car and passes it to onFavorite each time it is invoked.
 */
package com.prinoza.nativeapp

internal class FavoriteClick(
  private val onFavorite: (Car) -> Unit,
  private val car: Car
) : () -> Unit {
  override fun invoke() {
    onFavorite(car)
  }
}
