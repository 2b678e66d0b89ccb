package com.prinoza.nativeapp

/** پروفایل نمایشگاه. */
data class ShowroomProfile(
    val name: String = "",
    val city: String = "",
    val phone: String = "",
    val bio: String = "",
    /** متن وضعیت نمایشگاه. */
    val status: String = "",
)
