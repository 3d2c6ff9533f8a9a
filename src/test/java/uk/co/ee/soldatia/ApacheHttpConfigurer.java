package uk.co.ee.soldatia;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Test set-up: android-all carries a few old org.apache.http classes (SSLSocketFactory and its
 * neighbours) that would hide those of the Apache HttpClient jar the app uses for DELETE and the
 * replay chunks. Loading that package from the test class path instead keeps the client whole.
 * Found by Robolectric through META-INF/services.
 */
public class ApacheHttpConfigurer extends AndroidConfigurer {

    public ApacheHttpConfigurer(ShadowProviders shadowProviders) {
        super(shadowProviders);
    }

    @Override
    public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
        super.configure(builder, interceptors);
        builder.doNotAcquirePackage("org.apache.http.");
    }
}
