/*
 * Shows the app's open-source licence text from resources on a titled screen. The view is a
 * scrolling text view built in code rather than from a layout.
 */
package com.obdaro.android.mln.settings

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ScrollView
import android.widget.TextView
import com.obdaro.android.mln.R

/**
 * The open-source software the app is built with, and their licences.
 */
class OssInfoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.oss_title)
        setContentView(ScrollView(this).apply {
            addView(TextView(this@OssInfoActivity).apply {
                // These values are raw pixels, so the visible margin shrinks on denser screens.
                setPadding(32, 32, 32, 32)
                setText(R.string.oss_licenses)
            })
        })
    }
}
