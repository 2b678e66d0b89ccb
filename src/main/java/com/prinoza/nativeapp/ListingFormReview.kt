/*
 * Picks the form's review action: "submit" for new or unsubmitted drafts, "resubmit" for drafts
 * needing revision before the deadline, else null.
 */
package com.prinoza.nativeapp

fun listingFormReviewAction(status: String?, review: String?, submitted: Boolean, deadlineMillis: Long?, nowMillis: Long): String? =
    when {
        status == null -> "submit"
        status != "draft" -> null
        review == "needs_revision" && deadlineMillis != null && deadlineMillis > nowMillis -> "resubmit"
        review == null && !submitted -> "submit"
        else -> null
    }
