/*
 * Lists the authentication screens in declaration order, and each step carries a fixed Persian
 * title.
 */
package com.prinoza.nativeapp

enum class AuthStep(val title: String) {
    LOGIN("ورود به حساب پلاک"),
    SMS("ورود پیامکی"),
    SIGNUP("ساخت حساب"),
    SIGNUP_CODE("تأیید ایمیل"),
    RECOVERY("بازیابی رمز عبور"),
    RECOVERY_CODE("کد بازیابی رمز عبور"),
    NEW_PASSWORD("تعیین رمز تازه")
}
