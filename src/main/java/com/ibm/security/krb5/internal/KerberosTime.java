package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.util.Date;

/**
 * A KerberosTime (GeneralizedTime, whole seconds) with the microseconds that
 * travel beside it, compared within the clock skew of 300 seconds.
 */
public class KerberosTime {

    public static final int CLOCK_SKEW = 300;

    private final long millis;
    private int microSeconds;

    /**
     * The "default value" 19700101000000Z of RFC 4120 5.4.1.
     */
    public KerberosTime() {
        this(false);
    }

    public KerberosTime(boolean now) {
        millis = now ? System.currentTimeMillis() / 1000 * 1000 : 0;
    }

    public KerberosTime(Date date) {
        millis = date.getTime() / 1000 * 1000;
    }

    public KerberosTime(DerValue der) throws IOException {
        millis = der.getGeneralizedTime().getTime();
    }

    public DerValue toDer() {
        return DerValue.generalizedTime(toDate());
    }

    public void setMicroSeconds(int microSeconds) {
        this.microSeconds = microSeconds;
    }

    public int getMicroSeconds() {
        return microSeconds;
    }

    public long getTime() {
        return millis + microSeconds / 1000;
    }

    public Date toDate() {
        return new Date(getTime());
    }

    public boolean inClockSkew() {
        return Math.abs(getTime() - System.currentTimeMillis()) <= CLOCK_SKEW * 1000L;
    }

    /**
     * True when this time is later than the other by more than the clock skew.
     */
    public boolean greaterThanWRTClockSkew(KerberosTime time) {
        return getTime() - time.getTime() > CLOCK_SKEW * 1000L;
    }
}
