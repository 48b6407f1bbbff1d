// Stand-in for Answers' StartCheckoutEvent (not served for the JVM): a checkout start.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * A checkout start with its total price, currency and item count.
 */
public class StartCheckoutEvent extends AnswersEvent {

    public StartCheckoutEvent putTotalPrice(BigDecimal totalPrice) {
        attributes.put("totalPrice", totalPrice);
        return this;
    }

    public StartCheckoutEvent putCurrency(Currency currency) {
        attributes.put("currency", currency.getCurrencyCode());
        return this;
    }

    public StartCheckoutEvent putItemCount(int itemCount) {
        attributes.put("itemCount", itemCount);
        return this;
    }
}
