package tv.evnono.fiesta.network.http;

import android.util.Log;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves host names to IP address strings through the system resolver (InetAddress, so the
 * hosts file and the configured name servers apply). When the validator says a host is not to be
 * resolved here (for example while the network goes through a proxy), no addresses are given and
 * callers fall back to their own lookup.
 */
public final class HostResolver {

    private static final String TAG = "HostResolver";

    private static final HostResolver instance = new HostResolver();

    /**
     * Volatile, so a validator set on one thread is seen by the threads that resolve.
     */
    private volatile StringValidator validator;

    private HostResolver() {}

    public static HostResolver getInstance() {
        return instance;
    }

    /**
     * A host for which the validator answers true is left to the caller's own lookup.
     */
    public void setValidator(StringValidator validator) {
        this.validator = validator;
    }

    /**
     * The addresses of the host, or null when it is left to the caller or cannot be resolved.
     */
    public List<String> resolve(String host) {
        // Read once into a local, so a concurrent setValidator cannot change it between the null
        // check and the call.
        StringValidator check = validator;
        if (check != null && check.isValid(host)) {
            Logger.d(String.format("%s : left to the system lookup", host));
            return null;
        }
        try {
            // Blocks while the name servers answer, so callers should not run this on the main
            // thread.
            InetAddress[] addresses = InetAddress.getAllByName(host);
            List<String> result = new ArrayList<>(addresses.length);
            for (InetAddress address : addresses) {
                result.add(address.getHostAddress());
            }
            Logger.d(String.format("%s : %s", host, result));
            return result;
        } catch (UnknownHostException e) {
            Logger.d(String.format("%s : not resolved", host));
            // Null both here and when the host is left to the caller, so callers cannot tell the
            // two apart.
            return null;
        }
    }

    /**
     * Resolver logging, off unless enabled.
     */
    public static final class Logger {
        /**
         * Volatile, so enabling it on one thread takes effect for resolvers on other threads.
         */
        private static volatile boolean enabled = false;

        private Logger() {}

        public static void setEnabled(boolean enabled) {
            Logger.enabled = enabled;
        }

        static void d(String message) {
            if (enabled) {
                Log.d(TAG, message);
            }
        }
    }
}
