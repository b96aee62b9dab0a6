/*
 * Builds its layout in code: a share button above selectable text of the debug facts, in a
 * vertical scroll view. A tap disables the button and posts the facts as a gist. On the main
 * thread the result, a url or an error message, is then put above the facts.
 */
package com.obdaro.android.mln.debug

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import rx.android.schedulers.AndroidSchedulers

/**
 * The debug screen: the debug facts, which can be posted as a gist to share.
 */
class DebugActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The text is built once, so the screen and the gist show the same facts.
        val blob = DebugUtils.getDebugTextBlob(this).toString()
        val textView = TextView(this).apply { text = blob; setTextIsSelectable(true) }
        val shareButton = Button(this).apply {
            text = "Share as gist"
            setOnClickListener {
                // Nothing enables the button again, so each opening of the screen posts at most
                // once.
                isEnabled = false
                GistUtils.postGist("Debug info", "debug.txt", blob)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ url -> textView.text = "$url\n\n$blob" }, { textView.text = "${it.message}\n\n$blob" })
            }
        }
        setContentView(ScrollView(this).apply {
            addView(LinearLayout(this@DebugActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(shareButton)
                addView(textView)
            })
        })
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, DebugActivity::class.java)
    }
}
