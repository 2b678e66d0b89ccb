package com.prinoza.nativeapp

internal class MineFirstPageLoader(private val api: PelakApi) {
    /**
     * Failures from api.mine propagate to the caller; nothing is caught here.
     */
    suspend fun load(session: PelakSession): List<Car> = api.mine(session)
}
