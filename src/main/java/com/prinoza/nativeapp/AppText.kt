package com.prinoza.nativeapp

// Screen texts shared by the social profile's avatar upload.
internal object AppText {
    const val selectedImageReadFailed = "خواندن عکس انتخاب‌شده ناموفق بود."
    const val avatarSaveFailed = "ذخیره عکس پروفایل ناموفق بود."
}
