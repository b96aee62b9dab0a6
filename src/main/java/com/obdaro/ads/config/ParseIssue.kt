/*
 * Describes one problem found while parsing ad configuration: its reason, the phase it arose in,
 * optional data and an optional underlying cause. asDisplayable renders these fields as
 * newline-separated text, with Phase supplying the label on the first line. Error is a Throwable
 * that carries a Reason and data.
 */
package com.obdaro.ads.config

import com.obdaro.ads.config.constants.ContextId
import com.obdaro.ads.config.constants.PlacementId
import java.io.PrintWriter
import java.io.StringWriter

data class ParseIssue(
    val reason: Reason,
    val phase: Phase,
    val data: Any? = null,
    val cause: Throwable? = null
) {

    /**
     * Builds the header line, then the data and cause lines if present. Verbose mode swaps the
     * cause's message for its full stack trace. Without verbose, a cause whose message is null
     * prints "[CAUSE] null".
     */
    fun asDisplayable(verbose: Boolean = false): String {
        val messages = mutableListOf<String>()
        messages.add("PARSE ISSUE [${phase.name}] - $reason")
        data?.let { messages.add("[DATA] $it") }
        if (cause != null) {
            if (verbose) {
                val writer = StringWriter()
                cause.printStackTrace(PrintWriter(writer))
                messages.add("---=== [CAUSE] ===---\n$writer")
            } else {
                messages.add("[CAUSE] ${cause.message}")
            }
        }

        return messages.joinToString("\n") + "\n"
    }

    enum class Reason {
        // <editor-fold desc="Misc">
        ERROR_CONFIG,
        UNEXPECTED_EXCEPTION,
        // </editor-fold>

        HEADER_MISSING_TYPE_OR_ID,
        HEADER_MISSING_CONFIG,
        HEADER_EMPTY_A9_CONFIG,
        NETWORK_MISSING_TYPE_OR_ID,
        NETWORK_MISSING_CONFIG,
        NETWORK_INVALID_CONFIG,
        NETWORK_DFP_MISSING_REQ_CONFIG,
        NETWORK_TABOOLA_MISSING_REQ_CONFIG,
        NETWORK_VAST_MISSING_REQ_CONFIG,
        NETWORK_MLN_MISSING_REQ_CONFIG,
        NETWORK_FACEBOOK_MISSING_REQ_CONFIG,
        NETWORK_NATIVO_MISSING_REQ_CONFIG,
        NETWORK_NATIVO_MISSING_SECTION_URLS,
        PLACEMENT_INVALID_CONTEXT_ID,
        PLACEMENT_INVALID_PLACEMENT_ID,
        PLACEMENT_INVALID_CONFIG,

        PLACEMENT_EMPTY_WATERFALL,
        PLACEMENT_EMPTY_CONTEXT_CONFIG,
        PLACEMENT_INVALID_NETWORK_ID,
        PLACEMENT_NETWORK_TYPE_DOES_NOT_SUPPORT_REQ_PARAM,
        PLACEMENT_INVALID_REQUEST_PARAMETER

    }

    sealed class Phase {
        object Init : Phase()
        object HeaderNetwork : Phase()
        object AdNetwork : Phase()
        data class Placement(
            val contextId: ContextId? = null,
            val placementId: PlacementId? = null
        ) : Phase()

        val name: String
            get() = when (this) {
                Init -> "init"
                HeaderNetwork -> "header"
                AdNetwork -> "adNetwork"
                is Placement -> (listOfNotNull(contextId, placementId).takeUnless { it.isEmpty() }
                    ?.joinToString(".")
                    ?: "INIT")
            }
    }

    /**
     * The Throwable message is the reason's enum name. Data is kept only as a property and does
     * not appear in that message.
     */
    class Error(val reason: Reason, cause: Throwable? = null, val data: Any? = null) :
        Throwable(reason.name, cause)
}
