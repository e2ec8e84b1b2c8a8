package cn.esa.topesa;

import android.content.Context;

/**
 * Stand-in for the certificate SDK's licence check (the SDK can't be had here): it never accepts a
 * licence.
 */
public class TCA {

    public static void config(String license, Context context) throws CertApiException {
        throw new CertApiException("licence refused");
    }
}
