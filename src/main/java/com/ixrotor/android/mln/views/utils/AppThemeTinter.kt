/*
 * Derives tint colors and color filters from one base color and applies them to drawables,
 * toolbars, menus, app bars, tab layouts, the status bar and the task description. An instance
 * holds the base color and an inverted flag. In inverted mode, bars take the base color as their
 * background and icons and text become WHITE_ICON_COLOR; otherwise, icons take the base color.
 * Derived colors are computed lazily in HSL and cached per instance. Companion functions take
 * explicit colors and need no instance; colorizeToolbar tints what exists at call time and also
 * registers a layout listener that keeps re-tinting the overflow button.
 */
package com.ixrotor.android.mln.views.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.support.annotation.CheckResult
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.support.design.widget.AppBarLayout
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.ColorUtils
import android.support.v7.app.AppCompatActivity
import android.support.v7.view.menu.ActionMenuItemView
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.Toolbar
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ActionMenuView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.ixrotor.android.mln.kotlin.extensions.findDrawable
import com.ixrotor.android.mln.views.R

/**
 * Equality and hashing come only from color and isInverted; the lazy colors are computed per
 * instance on first access.
 */
data class AppThemeTinter(@ColorInt val color: Int, val isInverted: Boolean) {

    /**
     * Keeps hue and saturation and scales lightness by 0.84, so a lightness of 0.5 becomes 0.42;
     * tintActivity uses it for the status bar.
     */
    val darkColor: Int by lazy {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        hsl[2] *= 0.84f
        ColorUtils.HSLToColor(hsl)
    }

    /**
     * Rotates hue by 120 degrees with wraparound, so 300 becomes 60, and scales lightness by 0.9.
     */
    val accentColor: Int by lazy {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(color, hsl)
        hsl[0] = (hsl[0] + 120.0f) % 360.0f
        hsl[2] *= 0.9f
        ColorUtils.HSLToColor(hsl)
    }

    /**
     * Color for toolbar text and icons: WHITE_ICON_COLOR in inverted mode, the base color
     * otherwise.
     */
    val invertColor: Int by lazy {
        if (isInverted) {
            WHITE_ICON_COLOR
        } else {
            color
        }
    }

    fun tintFilter(): ColorFilter {
        return tintFilter(color)
    }

    /**
     * alphaPercent is a fraction, not a percentage: 0.5 gives alpha (0.5 * 255).toInt() = 127.
     * SRC_OVER draws the translucent base color over the content instead of replacing it.
     */
    fun alphaTintFilter(alphaPercent: Float): ColorFilter {
        return PorterDuffColorFilter(Color.argb((alphaPercent * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_OVER)
    }

    /**
     * SRC_IN keeps each pixel's alpha and replaces its color with invertColor, so icon shapes are
     * preserved.
     */
    fun invertibleColorFilter(): ColorFilter {
        return PorterDuffColorFilter(invertColor, PorterDuff.Mode.SRC_IN)
    }

    /**
     * The drawable is mutated and returned, so callers must use the result.
     */
    @CheckResult
    fun tintDrawable(drawable: Drawable): Drawable = colorizeDrawable(drawable, color)

    /**
     * FrameLayout exposes a foreground on every API level, while other views have one only from M;
     * below M, non-FrameLayout views are left unchanged.
     */
    fun tintForeground(view: View) {
        if (view is FrameLayout) {
            val foreground: Drawable? = view.foreground
            if (foreground != null) view.foreground = tintDrawable(foreground)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val foreground: Drawable? = view.foreground
            if (foreground != null) view.foreground = tintDrawable(foreground)
        }
    }

    /**
     * In inverted mode, inflation goes through the InvertedActionBar style, so inflated views
     * resolve their attributes from that theme.
     */
    fun inflater(context: Context): LayoutInflater {
        return LayoutInflater.from(if (isInverted) {
            val contextWrap = ContextThemeWrapper(context, R.style.InvertedActionBar)
            contextWrap
        } else {
            context
        })
    }



    /**
     * The window, task description and action bar change only in inverted mode; the toolbar's
     * overflow and navigation icons are filtered in both modes, with white or the base color.
     */
    fun tintActivity(activity: AppCompatActivity, toolbar: Toolbar?) {
        if (isInverted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The status bar takes darkColor, not the base color, so it is 16 percent darker
                // in lightness.
                activity.window.statusBarColor = darkColor
                val applicationInfo = activity.applicationInfo

                val pm = activity.packageManager
                // The label is converted to a String, and an icon that is not a BitmapDrawable,
                // for example an adaptive icon, is passed as no bitmap.
                val description = pm.getApplicationLabel(applicationInfo).toString() // String label
                val icon = pm.getApplicationIcon(applicationInfo) as? BitmapDrawable // Drawable icon
                // The task description constructor taking a Bitmap is deprecated, hence the
                // suppression; the base color becomes the task's color.
                @Suppress("DEPRECATION")
                activity.setTaskDescription(ActivityManager.TaskDescription(description,
                        icon?.bitmap,
                        color))
            }

            // Does nothing when the activity has no support action bar.
            activity.supportActionBar?.setBackgroundDrawable(ColorDrawable(color))

        }

        toolbar?.let {
            val tint = invertibleColorFilter()
            if (isInverted) {
                toolbar.setTitleTextColor(invertColor)

                // Only direct TextView children present now are recolored, such as title and
                // subtitle views the toolbar has already created.
                var i = 0
                val childCount = toolbar.childCount
                while (i < childCount) {
                    if (toolbar.getChildAt(i) is TextView) {
                        (toolbar.getChildAt(i) as TextView).setTextColor(WHITE_ICON_COLOR)
                    }
                    i++
                }
            }

            // Filters are set on the icons the toolbar currently holds; icons assigned later are
            // not affected.
            val overflow = toolbar.overflowIcon

            if (overflow != null) {
                overflow.colorFilter = tint
            }

            val navIcon = toolbar.navigationIcon

            if (navIcon != null) {
                navIcon.colorFilter = tint
            }
        }

    }

    fun tintAppBar(appBarLayout: AppBarLayout, tabLayout: TabLayout?) {
        if (isInverted) {
            appBarLayout.setBackgroundColor(color)
            // Unselected tabs use the inactive_white_text resource and the selected tab uses
            // WHITE_ICON_COLOR.
            tabLayout?.setTabTextColors(ContextCompat.getColor(tabLayout.context, R.color.inactive_white_text), WHITE_ICON_COLOR)
            tabLayout?.setSelectedTabIndicatorColor(WHITE_ICON_COLOR)
        } else {
            tabLayout?.setSelectedTabIndicatorColor(color)
        }
    }

    companion object {
        /**
         * All bits set, which is opaque white as an ARGB int.
         */
        private const val WHITE_ICON_COLOR = -0x1

        fun tintFilter(color: Int): ColorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)

        @JvmStatic
        fun colorizeImageView(imageView: ImageView, color: Int) {
            imageView.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }

        @JvmStatic
        @CheckResult
        fun getDrawable(context: Context, @DrawableRes id: Int, @ColorInt color: Int): Drawable =
                colorizeDrawable(context.findDrawable(id), color)

        @JvmStatic
        @CheckResult
        fun colorizeDrawable(drawable: Drawable, @ColorInt color: Int): Drawable {
            // mutate() gives this drawable its own state, so the tint does not spread to other
            // drawables loaded from the same resource.
            val tintedDrawable = drawable.mutate()
            when {
                // A RippleDrawable gets a new ripple color rather than a filter over the whole
                // drawable; from Lollipop on, every other drawable gets an SRC_IN filter.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && tintedDrawable is RippleDrawable -> {
                    tintedDrawable.setColor(ColorStateList.valueOf(color))
                }
                tintedDrawable != null -> {
                    tintedDrawable.colorFilter = tintFilter(color)
                }
            }
            return tintedDrawable
        }

        @JvmStatic
        fun colorizeToolbarTitle(toolbar: Toolbar, textColor: Int) {
            toolbar.setTitleTextColor(textColor)
        }

        @JvmStatic
        fun colorizeToolbarSubtitleText(toolbar: Toolbar, textColor: Int) {
            toolbar.setSubtitleTextColor(textColor)
        }

        /**
         * The order of steps is background, menu icons, direct children, title and subtitle
         * colors, then the overflow listener; a null background keeps the current one.
         */
        @JvmStatic
        fun colorizeToolbar(toolbar: Toolbar, backgroundDrawable: Drawable?, iconColor: Int, textColor: Int, activity: Activity) {
            if (backgroundDrawable != null) {
                toolbar.background = backgroundDrawable
            }

            val menu = toolbar.menu

            colorizeMenu(menu, iconColor)

            val tintFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN)

            // Only direct children are examined; ImageButton matches the navigation button.
            for (i in 0 until toolbar.childCount) {
                val childView = toolbar.getChildAt(i)

                /*If its the navigation icon or any other button
                 * on Toolbar*/
                if (childView is ImageButton) {
                    childView.colorFilter = tintFilter
                }

                if (childView is TextView) {
                    childView.setTextColor(textColor)
                }

                // Action item icons inside an ActionMenuView are tinted only on N_MR1 and later,
                // and each is mutated inside a posted task that runs after the current frame's
                // work.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    if (childView is ActionMenuView) {
                        for (j in 0 until childView.childCount) {
                            val innerView = childView.getChildAt(j)
                            if (innerView is ActionMenuItemView) {
                                // Tint the action item icons once the view has been laid out
                                for (drawable in innerView.compoundDrawables.filterNotNull()) {
                                    innerView.post {
                                        drawable.mutate().colorFilter = tintFilter
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Toolbar keeps these colors and applies them to title and subtitle views it creates
            // later, which the child loop above cannot reach.
            toolbar.setTitleTextColor(textColor)

            toolbar.setSubtitleTextColor(textColor)

            // The listener is registered on the decor view's observer and runs on every global
            // layout pass of the window.
            setOverflowButtonColor(activity, tintFilter)
        }

        @JvmStatic
        fun colorizeMenu(menu: Menu, menuColor: Int) {
            val tintFilter = PorterDuffColorFilter(menuColor, PorterDuff.Mode.SRC_IN)

            for (i in 0 until menu.size()) {
                val menuItem = menu.getItem(i)

                //Change the color of menu items
                //must use mutate, else you'll just tint however it's cached with a new filter
                @Suppress("DEPRECATION")
                val drawableMenu = menuItem.icon?.mutate()

                // Items without an icon are skipped, and only top-level items are visited;
                // submenus are not walked.
                drawableMenu?.colorFilter = tintFilter
            }
        }

        /**
         * Does nothing below Lollipop; with windowBackground set, the window background is also
         * filled with the same color.
         */
        @JvmStatic
        fun colorizeStatusBar(color: Int, windowBackground: Boolean, activity: Activity) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.window.statusBarColor = color
                if (windowBackground) {
                    activity.window.setBackgroundDrawable(ColorDrawable(color))
                }
            }

        }

        /**
         * A null background keeps the current one; text colors and indicator color are always
         * applied.
         */
        @JvmStatic
        fun colorizeTabLayout(tabLayout: TabLayout, tabBackgroundDrawable: Drawable?, lowlightTextColor: Int, highlightTextColor: Int, indicatorColor: Int) {
            if (tabBackgroundDrawable != null) {
                tabLayout.setBackground(tabBackgroundDrawable)
            }

            tabLayout.setTabTextColors(lowlightTextColor, highlightTextColor)

            tabLayout.setSelectedTabIndicatorColor(indicatorColor)
        }

        // Finds the overflow button by its content description and tints it on each layout pass
        private fun setOverflowButtonColor(activity: Activity, colorFilter: PorterDuffColorFilter) {
            // Matching relies on the AppCompat overflow content description, which is resolved in
            // the activity's current locale.
            val overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description)
            val decorView = activity.window.decorView as ViewGroup
            val viewTreeObserver = decorView.viewTreeObserver
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val outViews = ArrayList<View>()
                    decorView.findViewsWithText(outViews, overflowDescription,
                            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
                    // If the overflow button does not exist yet, nothing happens, and the next
                    // layout pass tries again.
                    if (outViews.isEmpty()) {
                        return
                    }
                    // Only the first match is tinted, and it must be an AppCompatImageView for the
                    // cast to succeed.
                    val overflow = outViews[0] as AppCompatImageView
                    overflow.colorFilter = colorFilter
                }
            })
        }

        /**
         * Black with alpha (255 * 0.35).toInt() = 89; DARKEN keeps the darker of source and
         * content per channel, weighted by that alpha, which dims the content.
         */
        @JvmStatic
        fun darkenFilter(): ColorFilter = PorterDuffColorFilter(ColorUtils.setAlphaComponent(Color.BLACK, (255f * .35f).toInt()), PorterDuff.Mode.DARKEN)
    }
}
