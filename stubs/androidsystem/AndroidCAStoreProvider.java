package androidsystem;

import com.android.org.conscrypt.TrustedCertificateKeyStoreSpi;
import com.android.org.conscrypt.TrustedCertificateStore;

import java.io.File;
import java.security.Provider;
import java.security.Security;

/**
 * Stand-in for the registration of the "AndroidCAStore" key store type, which Android's platform
 * security provider makes and Robolectric's does not. The store itself is Android's own
 * (TrustedCertificateKeyStoreSpi over TrustedCertificateStore, from android-all): it holds the CA
 * certificates that the user added (TrustedCertificateStore.installCertificate), kept as files under
 * the user directory given to install().
 */
public final class AndroidCAStoreProvider extends Provider {

    public static final String NAME = "AndroidCAStore";

    public AndroidCAStoreProvider() {
        super(NAME, "1.0", "Stand-in for the registration of the Android CA store");
        put("KeyStore." + NAME, TrustedCertificateKeyStoreSpi.class.getName());
    }

    /** Installs the provider as the system has it, the user's certificates kept under userDirectory. */
    public static void install(File userDirectory) {
        TrustedCertificateStore.setDefaultUserDirectory(userDirectory);
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidCAStoreProvider());
    }
}
