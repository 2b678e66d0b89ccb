/*
 * Runs one owner action on a listing as a suspending block. It sets the busy flag, calls the API
 * method that matches the action string, then clears the pending confirmation, reloads the owner's
 * listings and shows a short success toast. If anything in that sequence throws, it shows a long
 * failure toast instead, with a separate message for resubmit. The busy flag is reset whether the
 * sequence succeeds or fails.
 */
package com.prinoza.nativeapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class OwnerActionRunner(
    private val action: String,
    private val api: PelakApi,
    private val active: PelakSession,
    private val car: Car,
    private val context: Context,
    private val ownerActionBusy: MutableState<Boolean>,
    private val ownerActionConfirm: MutableState<Pair<Car, String>?>,
    private val scope: CoroutineScope,
    private val sessionRecovery: PelakSessionRecovery,
    private val mineLoading: MutableState<Boolean>,
    private val session: MutableState<PelakSession?>,
    private val mine: MutableState<List<Car>>,
    private val mineHasMore: MutableState<Boolean>,
    private val mineError: MutableState<String?>,
    private val mineMoreError: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(coroutine: CoroutineScope){
                ownerActionBusy.value = true
                try {
                    // An action string that matches none of the four branches calls no API, yet
                    // the code below still treats it as a success.
                    when (action) {
                        "cancel" -> api.cancelMyListing(active, car.id)
                        "submit" -> api.submitDraft(active, car.id)
                        "resubmit" -> api.resubmitMyListing(active, car.id)
                        "renew" -> api.renewMyListing(active, car.id)
                    }
                    // This runs only after the API call returns, so a failed action leaves the
                    // confirmation state unchanged.
                    ownerActionConfirm.value = null
                    // This passes active, the session captured at construction, rather than
                    // reading session.value now. Because the reload is inside the try block, if
                    // refreshMine throws, the failure toast shows even though the action call
                    // already returned.
                    refreshMine(
                        scope,
                        sessionRecovery,
                        mineLoading,
                        api,
                        session,
                        mine,
                        mineHasMore,
                        mineError,
                        mineMoreError,
                        active,
                    )
                    Toast.makeText(context, "درخواست با موفقیت ثبت شد.", Toast.LENGTH_SHORT).show()
                } catch (_: Exception) {
                    Toast.makeText(
                        context,
                        if (action == "resubmit") "ابتدا اصلاحات را ذخیره کن؛ سپس با عکس و شماره تماس معتبر و پیش از پایان مهلت، دوباره ارسال کن."
                        else "عملیات انجام نشد؛ وضعیت آگهی یا دسترسی را بررسی کن.",
                        Toast.LENGTH_LONG,
                    ).show()
                } finally {
                    // This runs in finally, so a thrown exception cannot leave the busy flag set.
                    ownerActionBusy.value = false
                }
            }
}
