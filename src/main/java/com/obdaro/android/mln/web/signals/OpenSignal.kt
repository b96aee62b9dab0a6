package com.obdaro.android.mln.web.signals

import android.content.Context
import android.content.Intent
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList
import com.obdaro.mlndata.content.Article
import com.obdaro.mlndata.content.Subcategory

/** a page asks to open one of its media (the kind says which) */
abstract class OpenSignal {
    /**
     * Returns absent when the page's context lacks what this kind of signal needs.
     */
    abstract fun getIntent(context: Context, subcategory: Subcategory?, article: Article?,
                           articles: ImmutableList<Article>?): Optional<Intent>

    /**
     * Starts an activity by default. Kinds whose intent starts a service override this.
     */
    open fun handleIntent(context: Context, intent: Intent) {
        context.startActivity(intent)
    }
}
