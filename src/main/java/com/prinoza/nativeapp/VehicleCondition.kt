package com.prinoza.nativeapp

import org.json.JSONObject

data class VehicleCondition(
    val engineCc: Int? = null,
    val powerHp: String? = null,
    val body: String? = null,
    val technical: String? = null,
    val comprehensive: String? = null,
    val thirdParty: String? = null
) {
    /**
     * Every key is written, with JSON null when a value is absent, and the same object is
     * returned. A power value that is not a plain decimal makes toBigDecimal throw, so it should
     * pass validVehicleNumbers first.
     */
    fun applyTo(json: JSONObject): JSONObject = json
        .put("engine_cc", engineCc ?: JSONObject.NULL)
        .put("engine_power_hp", powerHp?.toBigDecimal() ?: JSONObject.NULL)
        .put("body_condition", body ?: JSONObject.NULL)
        .put("technical_condition", technical ?: JSONObject.NULL)
        .put("comprehensive_insurance", comprehensive ?: JSONObject.NULL)
        .put("third_party_insurance", thirdParty ?: JSONObject.NULL)

    fun rows(): List<Pair<String, String>> {
        // A null value and a code missing from the map both show the fallback text.
        fun label(map: Map<String, String>, value: String?): String =
            value?.let { map[it] } ?: "نامشخص"

        return listOf(
            "حجم موتور" to (engineCc?.let { "$it سی‌سی" } ?: "نامشخص"),
            "قدرت موتور" to (powerHp?.let { "$it اسب بخار" } ?: "نامشخص"),
            "وضعیت بدنه" to label(BodyConditions, body),
            "وضعیت فنی" to label(TechnicalConditions, technical),
            "بیمه بدنه" to label(InsuranceConditions, comprehensive),
            "بیمه شخص ثالث" to label(InsuranceConditions, thirdParty)
        )
    }

    companion object {
        fun fromJson(json: JSONObject): VehicleCondition {
            // isNull is true for a missing key as well as for JSON null. Blank strings also become
            // null.
            fun text(key: String): String? =
                if (json.isNull(key)) null else json.optString(key).takeIf(String::isNotBlank)

            return VehicleCondition(
                engineCc = text("engine_cc")?.toIntOrNull(),
                powerHp = text("engine_power_hp"),
                body = text("body_condition"),
                technical = text("technical_condition"),
                comprehensive = text("comprehensive_insurance"),
                thirdParty = text("third_party_insurance")
            )
        }
    }
}
