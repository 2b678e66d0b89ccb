package com.prinoza.nativeapp

/** نتیجهٔ بررسی به‌روزرسانی. */
internal data class UpdateInfo(
    val code: Int,
    val label: String,
    val notes: String,
    val required: Boolean,
    val apkUrl: String,
)
