package com.prinoza.nativeapp

/** برند خودرو با واژه‌های برند و واژه‌های خودرو. */
data class VehicleBrand(val name: String, val brandTerms: List<String>, val vehicleTerms: List<String>)
