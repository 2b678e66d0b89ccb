/*
 * A Compose screen runs email sign-in, account creation and password recovery as a small state
 * machine over AuthStep values. Every network action goes through submit, which runs one suspend
 * call on the panel's coroutine scope, blocks overlapping calls with busy, and turns failures into
 * a message in info. goTo changes step and wipes passwords, code, message and recovery challenge.
 * Recovery runs RECOVERY, RECOVERY_CODE, NEW_PASSWORD, carrying the verified session in
 * challengeSession. Signup runs SIGNUP then SIGNUP_CODE, unless signup already returns a session.
 * A 60-second resend countdown lives in resendIn.
 */
package com.prinoza.nativeapp

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * پنل ورود/ساخت حساب با ایمیل، رمز و کد تأیید ایمیل.
 *
 * اگر [initialEmail] داده شود، ایمیل از پیش پر و قفل می‌شود و دکمه‌های
 * «ساخت حساب جدید» و «ورود با پیامک» پنهان می‌شوند.
 */
@Composable
fun PelakAuthPanel(
    api: PelakApi,
    onLogin: (PelakSession) -> Unit,
    initialEmail: String? = null,
) {
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(AuthStep.LOGIN) }
    // Only email is saveable, so it survives configuration changes, and a new initialEmail resets
    // it. The other fields use plain remember, so step, passwords and code start over when the
    // panel is recreated.
    var email by rememberSaveable(initialEmail) { mutableStateOf(initialEmail ?: "") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Holds the session returned when a recovery code is verified. Only the NEW_PASSWORD button
    // reads it, and goTo clears it on every step change.
    var challengeSession by remember { mutableStateOf<PelakSession?>(null) }
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf("") }
    var resendIn by remember { mutableIntStateOf(0) } // ثانیهٔ باقیماندهٔ زمان ارسال مجدد

    val emailNorm = email.trim().lowercase()
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(emailNorm).matches()
    // ۸ تا ۷۲ نویسه و برابر با تکرار رمز.
    val passwordValid = password.length in 8..72 && password == confirmPassword
    // The enabled flags and the progress bar read this snapshot of busy.
    val busyActive = busy
    val showCode = step == AuthStep.SIGNUP_CODE || step == AuthStep.RECOVERY_CODE
    // Both code steps share one UI. This flag picks which API call the resend and confirm buttons
    // make.
    val isRecovery = step == AuthStep.RECOVERY_CODE

    // شمارش معکوس ارسال مجدد کد.
    LaunchedEffect(resendIn) {
        // Each decrement changes the key and restarts the effect, so the counter ticks once a
        // second, for example 60, 59 and on to 0, where it stops. The counter is cancelled when
        // the panel leaves composition.
        if (resendIn > 0) {
            delay(1_000)
            resendIn -= 1
        }
    }

    // Email and resendIn are not reset, so a running countdown carries over to the next step.
    // Callers must set info or challengeSession after calling goTo, or goTo would wipe them.
    fun goTo(target: AuthStep) {
        step = target
        password = ""
        confirmPassword = ""
        code = ""
        info = ""
        challengeSession = null
    }

    /** اجرای عملیات با مدیریت busy و نمایش پیام خطا. */
    fun submit(
        errorText: String,
        block: suspend () -> Unit,
    ) {
        // busy is set before launching, so a second tap, even in the same frame, is dropped while
        // a call runs.
        if (busy) return
        busy = true
        info = ""
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Rethrowing lets cancellation, such as the panel leaving composition, end quietly
                // without an error message. The finally block still clears busy.
                throw error
            } catch (error: Exception) {
                // پیام خطای ۴۲۹ به متن محدودیت درخواست نگاشت می‌شود.
                val rateLimited = error.message?.contains("(429)") == true
                // A rate limit is detected only by "(429)" in the exception message. Any other
                // failure, including one thrown by onLogin inside block, shows the caller's
                // errorText.
                info = if (rateLimited) "تعداد درخواست‌ها زیاد شده. کمی بعد دوباره تلاش کن." else errorText
            } finally {
                busy = false
            }
        }
    }

    // دکمهٔ بازگشت سیستم به مرحلهٔ ورود برمی‌گردد.
    BackHandler(enabled = step != AuthStep.LOGIN) {
        // The back button is ignored while a call runs. On LOGIN the handler is disabled, so back
        // goes to whatever handles it outside this panel.
        if (!busy) goTo(AuthStep.LOGIN)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(step.title, style = MaterialTheme.typography.headlineSmall)
        if (step == AuthStep.SMS) Text("ورود پیامکی پلاک به‌زودی فعال می‌شود.")

        // Email is editable only on the first three steps, and locked when initialEmail is given.
        if (step == AuthStep.LOGIN || step == AuthStep.SIGNUP || step == AuthStep.RECOVERY) {
            OutlinedTextField(
                value = email, onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(), enabled = !busyActive && initialEmail == null,
                label = { Text("ایمیل") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
        }
        if (step == AuthStep.LOGIN || step == AuthStep.SIGNUP || step == AuthStep.NEW_PASSWORD) {
            PasswordField(password, { password = it }, "رمز عبور", !busyActive)
        }
        if (step == AuthStep.SIGNUP || step == AuthStep.NEW_PASSWORD) {
            // On SIGNUP and NEW_PASSWORD the submit button also needs passwordValid: a length of 8
            // to 72 and a match with this field. LOGIN only needs a non-blank password.
            PasswordField(confirmPassword, { confirmPassword = it }, "تکرار رمز عبور", !busyActive)
            Text("رمز عبور باید دست‌کم ۸ نویسه داشته باشد.", style = MaterialTheme.typography.bodySmall)
        }

        if (showCode) {
            Text("کد تأیید ایمیل را وارد کن.")
            Text(emailNorm, style = MaterialTheme.typography.bodySmall)
            // Non-digits are dropped and the result is cut to six, so "12a3 45 678" becomes
            // "123456". digitToIntOrNull also maps other Unicode decimal digits, so Persian "۱۲۳"
            // is stored as "123".
            OutlinedTextField(
                value = code, onValueChange = { value ->
                    code = value.mapNotNull { it.digitToIntOrNull() }.take(6).joinToString("")
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busyActive,
                label = { Text("کد ۶ رقمی") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            TextButton(
                enabled = !busyActive && resendIn == 0,
                onClick = {
                    submit("ارسال دوبارهٔ کد ناموفق بود.") {
                        // In recovery this asks for a new recovery code; otherwise the signup
                        // email code is resent. The countdown restarts only after success, so a
                        // failed resend leaves the button usable.
                        if (isRecovery) api.requestPasswordRecovery(emailNorm)
                        else api.resendEmailCode(emailNorm)
                        resendIn = 60
                        info = "کد دوباره ارسال شد؛ اگر نرسید پوشهٔ اسپم را هم بررسی کن."
                    }
                },
            ) { Text(if (resendIn > 0) "ارسال دوباره پس از $resendIn ثانیه" else "ارسال دوبارهٔ کد") }
        }

        when (step) {
            AuthStep.LOGIN -> {
                Button(onClick = {
                    submit("ورود انجام نشد. ایمیل، رمز عبور و اتصال اینترنت را بررسی کن.") {
                        // A successful login leaves the panel through onLogin. The step is not
                        // changed.
                        onLogin(api.login(emailNorm, password))
                    }
                }, enabled = !busyActive && emailValid && password.isNotBlank()) {
                    Text("ورود به ولت")
                }
                // با initialEmail دکمهٔ «ساخت حساب جدید» پنهان می‌شود.
                if (initialEmail == null) {
                    // With a fixed initialEmail, only recovery stays offered, since it works on
                    // the same locked address.
                    OutlinedButton(onClick = { goTo(AuthStep.SIGNUP) }, enabled = !busyActive) {
                        Text("ساخت حساب جدید")
                    }
                }
                TextButton(onClick = { goTo(AuthStep.RECOVERY) }, enabled = !busyActive) {
                    Text("فراموشی رمز عبور")
                }
                if (initialEmail == null) {
                    TextButton(onClick = { goTo(AuthStep.SMS) }, enabled = !busyActive) {
                        Text("ورود با پیامک")
                    }
                }
            }
            // SMS has no action; it shows only its title, the notice and the back button.
            AuthStep.SMS -> Unit
            AuthStep.SIGNUP -> {
                Button(onClick = {
                    submit("ساخت حساب انجام نشد. اطلاعات را بررسی کن یا اگر حساب داری، وارد شو.") {
                        // signup returns a nullable session.
                        val s = api.signup(emailNorm, password)
                        // A signup that already returns a session skips email verification and logs
                        // in directly.
                        if (s != null) { onLogin(s); return@submit }
                        // goTo comes first because it clears info. Setting the message and
                        // countdown afterwards keeps them on the code screen.
                        goTo(AuthStep.SIGNUP_CODE)
                        resendIn = 60
                        info = "کد تأیید به ایمیل فرستاده شد."
                    }
                }, enabled = !busyActive && emailValid && passwordValid) { Text("ارسال کد تأیید") }
            }
            AuthStep.RECOVERY -> {
                Button(onClick = {
                    submit("درخواست بازیابی انجام نشد. دوباره تلاش کن.") {
                        api.requestPasswordRecovery(emailNorm)
                        goTo(AuthStep.RECOVERY_CODE)
                        resendIn = 60
                        info = "اگر حساب وجود داشته باشد، کد دریافت خواهد شد."
                    }
                }, enabled = !busyActive && emailValid) { Text("ارسال کد بازیابی") }
            }
            AuthStep.SIGNUP_CODE, AuthStep.RECOVERY_CODE -> {
                Button(onClick = {
                    submit("کد تأیید پذیرفته نشد. کد تازه را بررسی کن.") {
                        if (isRecovery) {
                            val session = api.verifyAccountCode(true, emailNorm, code)
                            // goTo nulls challengeSession, so the session must be assigned after
                            // the step change or NEW_PASSWORD would stay disabled.
                            goTo(AuthStep.NEW_PASSWORD)
                            challengeSession = session
                            info = "کد درست بود؛ رمز جدید را وارد کن."
                        } else {
                            // Signup verification logs in directly with the returned session.
                            onLogin(api.verifyAccountCode(false, emailNorm, code))
                        }
                    }
                }, enabled = !busyActive && code.length == 6) { Text("تأیید کد") }
            }
            AuthStep.NEW_PASSWORD -> {
                // The session is copied into a local before submit, so the coroutine uses the
                // value seen at tap time. The button is also disabled while it is null.
                Button(onClick = {
                    val ch = challengeSession
                    if (ch != null) {
                        submit("رمز تغییر نکرد. رمز متفاوتی وارد کن یا کد تازه بگیر.") {
                            onLogin(api.completePasswordRecovery(ch, password))
                        }
                    }
                }, enabled = !busyActive && passwordValid && challengeSession != null) { Text("ثبت رمز جدید") }
            }
        }

        // The progress bar shows the snapshot taken at composition, matching the disabled
        // controls.
        if (busyActive) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (info.isNotBlank()) Text(info, color = MaterialTheme.colorScheme.primary)
        // Every step except LOGIN offers a way back. Like system back, it goes through goTo and so
        // clears the entered secrets.
        if (step != AuthStep.LOGIN) {
            TextButton(onClick = { goTo(AuthStep.LOGIN) }, enabled = !busyActive) { Text("بازگشت به ورود") }
        }
    }
}

/**
 * A stateless masked field: the caller owns the value and receives every edit through onChange.
 */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, labelText: String, enabled: Boolean) {
    OutlinedTextField(
        value = value, onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(), enabled = enabled,
        label = { Text(labelText) }, visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
    )
}
