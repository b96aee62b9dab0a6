package com.obdaro.android.mln.web.signals

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obdaro.android.mln.content.navigation.MlnUriIntents
import com.obdaro.mlndata.content.uri.MlnUris

/** a page asks to go to a link: an app screen for an mln: link, else the browser */
class NavigationSignal(val target: String) {
    /**
     * If the target is not an app link, or the link has no screen intent, the raw target goes to a
     * VIEW intent.
     */
    fun getIntent(context: Context): Intent =
            MlnUris.tryParseUri(target).orNull()?.let { MlnUriIntents.forUri(context, it) }
                    ?: Intent(Intent.ACTION_VIEW, Uri.parse(target))
}
