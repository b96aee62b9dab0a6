/*
 * Builds the clickable support prompt shown under a paywall login. It holds the configured assist
 * text, a tap-to line, and underlined, theme-colored links for email, phone or both, depending on
 * the assist mode. Clicking a link builds an intent and hands it, with the address or number, to
 * the listener, which starts it. An assist mode of zero yields no text at all.
 */
package com.obdaro.android.mln.articles.paywall;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.articles.paywall.config.LoginResources;
import com.obdaro.android.mln.articles.paywall.config.PaywallResources;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import rx.functions.Action0;

public class AssistTextUtil {

    /**
     * The returned text keeps the resources, configuration and listener reachable through its link
     * actions for as long as it is shown.
     */
    @UiThread
    public static Optional<Spannable> getAssistTextSpan(final Resources resources, @NonNull final PaywallResources paywallResources, @NonNull final PaywallAssistListener listener) {
        LoginResources loginResources = paywallResources.getLoginResources();
        String assistText = loginResources.getAssist();
        int supportMode = loginResources.getAssistMode();
        // 0 = no support, 1 = email, 2 = call, 3 = email and call
        if (supportMode == 0) {
            return Optional.absent();
        }
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
        spanBuilder.append(assistText);
        // For mode 3 the text is: assist text, newline, the tap-to string, a space, the email
        // link, " or ", then the call link. A nonzero mode outside 1 to 3 keeps the prompt line
        // but appends no link.
        spanBuilder.append('\n').append(resources.getString(R.string.paywall_support_tap_to)).append(' ');

        // Both actions are created whatever the mode. Creating them reads nothing from the
        // configuration, so a missing address or number only fails when its link is tapped.
        String supportLink = resources.getString(R.string.paywall_support_email_link);
        Action0 clickAction = getSendSupportEmailAction(resources, paywallResources, listener);
        String callLink = resources.getString(R.string.paywall_support_call_link);
        Action0 callAction = getDialSupportAction(paywallResources, listener);
        if (supportMode == 3) {
            spanBuilder.append(buildHighlightActionSpan(supportLink, resources, clickAction)).append(" or ")
                    .append(buildHighlightActionSpan(callLink, resources, callAction));
        } else if (supportMode == 2) {
            spanBuilder.append(buildHighlightActionSpan(callLink, resources, callAction));
        } else if (supportMode == 1) {
            spanBuilder.append(buildHighlightActionSpan(supportLink, resources, clickAction));
        }
        Spannable supportText = spanBuilder;
        return Optional.of(supportText);
    }

    /**
     * All three spans cover the whole label. The color is read from the app theme when the span is
     * built, not when it is drawn. A clickable span only reacts if the text view showing it has
     * link movement enabled.
     */
    private static SpannableString buildHighlightActionSpan(String label, final Resources resources, final Action0 action) {
        SpannableString buildingString = new SpannableString(label);
        buildingString.setSpan(new UnderlineSpan(), 0, buildingString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        buildingString.setSpan(new ForegroundColorSpan(MobileLocalNews.getAppThemeTinter().getColor()), 0, buildingString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        buildingString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.call();
            }
        }, 0, buildingString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return buildingString;
    }

    private static Action0 getSendSupportEmailAction(final Resources resources, final PaywallResources paywallResources, final PaywallAssistListener listener) {
        return new Action0() {
            @Override
            public void call() {
                sendSupportEmail(resources, paywallResources, listener);
            }
        };
    }

    private static void sendSupportEmail(final Resources resources, final PaywallResources paywallResources, final PaywallAssistListener listener) {
        // A missing support address throws at tap time. A missing subject falls back to the
        // formatted default string.
        String recipient = Preconditions.checkNotNull(paywallResources.getSupportEmail(), "Unable to send support email without a specific address");
        String subject = MoreObjects.firstNonNull(paywallResources.getEmailSubject(),
                resources.getString(R.string.paywall_support_subject, "Example News App"));

        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type marks the intent as an email message, so email apps match it.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        listener.sendEmail(recipient, subject, intent);
    }

    private static Action0 getDialSupportAction(final PaywallResources paywallResources, final PaywallAssistListener listener) {
        return new Action0() {
            @Override
            public void call() {
                callSupport(paywallResources, listener);
            }
        };
    }

    private static void callSupport(final PaywallResources paywallResources, final PaywallAssistListener listener) {
        // A missing phone number throws at tap time. ACTION_DIAL opens the dialer with the number
        // filled in and does not place the call.
        String phone = Preconditions.checkNotNull(paywallResources.getSupportPhone(), "Unable to send support email without a specific address");

        String telUri = "tel:" + phone;
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(telUri));

        listener.callPhoneNumber(phone, intent);
    }


    /**
     * Each callback gets the target and the prepared intent, and starting the activity is left to
     * the implementer.
     */
    public interface PaywallAssistListener {
        @UiThread
        public void sendEmail(String recipient, String subject, Intent intent);

        @UiThread
        public void callPhoneNumber(String phoneNumber, Intent intent);
    }
}
