package host;

import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;
import com.google.common.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The host's VpnService.Builder: the real builder methods run; establish(), which needs the
 * system's VPN service, prints the tunnel that was built and hands back a plain read-write
 * descriptor (/dev/null) in place of a tun device.
 */
@Implements(VpnService.Builder.class)
public class HostVpnBuilder {
    /** The last tunnel established, and its routes as "a.b.c.d/n". */
    public static volatile VpnConfig config;
    public static volatile List<String> routes;

    @RealObject
    VpnService.Builder real;

    // The String overloads call Android's InetAddress.parseNumericAddress, which the JVM lacks:
    // these parse the literal and hand it to the real InetAddress overloads.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return real.addAddress(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return real.addRoute(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return real.addDnsServer(InetAddresses.forString(address));
    }

    // The real one asks the system's package service (no binder for it here) and drops the answer.
    @Implementation
    protected void verifyApp(String packageName) {
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        // The builder keeps addresses and routes in its own lists. They are copied into its config
        // so that config describes the whole tunnel.
        VpnConfig cfg = ReflectionHelpers.getField(real, "mConfig");
        cfg.addresses = ReflectionHelpers.getField(real, "mAddresses");
        cfg.routes = ReflectionHelpers.getField(real, "mRoutes");
        List<String> list = new ArrayList<>();
        for (RouteInfo route : cfg.routes) {
            list.add(route.getDestination().toString());
        }
        config = cfg;
        routes = list;
        List<String> addresses = new ArrayList<>();
        for (LinkAddress address : cfg.addresses) {
            addresses.add(address.toString());
        }
        AppHost.print("vpn established: session " + cfg.session + ", mtu " + cfg.mtu + ", addresses "
                + addresses + ", dns " + cfg.dnsServers + ", " + list.size() + " routes:" + ranges(cfg.routes)
                + ", allowed apps " + cfg.allowedApplications + ", disallowed apps " + cfg.disallowedApplications);
        // Writes to /dev/null vanish and reads end at once, so the app gets a tunnel that carries
        // nothing.
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }

    /** Routes in order, runs of neighbours joined: 1-9/8 11-126/8 172.0-15/16 8.8.8.8/32 */
    static String ranges(List<RouteInfo> routes) {
        StringBuilder sb = new StringBuilder();
        String group = "";
        int first = 0, last = 0;
        for (RouteInfo route : routes) {
            IpPrefix prefix = route.getDestination();
            String[] octets = prefix.getAddress().getHostAddress().split("\\.");
            int n = Math.max(1, prefix.getPrefixLength() / 8);
            String head = String.join(".", Arrays.copyOf(octets, n - 1)) + (n > 1 ? "." : "") + "|/" + prefix.getPrefixLength();
            int octet = Integer.parseInt(octets[n - 1]);
            // A run goes on only while the head matches and each octet is one above the last, so
            // 1/8, 2/8, 3/8 print " 1-3/8". The empty group never matches, so the first route
            // always starts a run.
            if (!head.equals(group) || octet != last + 1) {
                sb.append(span(group, first, last));
                group = head;
                first = octet;
            }
            last = octet;
        }
        return sb.append(span(group, first, last)).toString();
    }

    static String span(String group, int first, int last) {
        // An empty group prints nothing, so the flush before the first route and an empty route
        // list add "".
        return group.isEmpty() ? "" : " " + group.replace("|", first + (last > first ? "-" + last : ""));
    }
}
