package io.repro.android.util;

import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory for the SDK's HTTPS connections.
 */
public class SslFactoryProvider {

    public static SSLSocketFactory getFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }
}
