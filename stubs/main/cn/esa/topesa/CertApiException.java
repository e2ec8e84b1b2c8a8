package cn.esa.topesa;

/**
 * Stand-in for the certificate SDK's error (the SDK can't be had here).
 */
public class CertApiException extends Exception {

    public CertApiException(String message) {
        super(message);
    }
}
