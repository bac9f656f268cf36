package com.pridalio.android.gamebase.auth.data;

import com.pridalio.android.gamebase.base.ValueObject;

/**
 * A user under temporary withdrawal: the account is removed for good at the grace period's end
 * (epoch milliseconds) unless the withdrawal is canceled before.
 */
public class TemporaryWithdrawalInfo extends ValueObject {
    private long gracePeriodDate;

    public long getGracePeriodDate() {
        return gracePeriodDate;
    }
}
