/*
 * Stands in for LocalSocket under Robolectric. connect opens a native socket and keeps its number
 * and path, and setFileDescriptorsForSend stores descriptors for the next write. Each byte written
 * goes out through the native send together with the first stored descriptor, and the stored
 * descriptors are then dropped. close releases the socket number.
 */
package host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The host's LocalSocket: Robolectric has none, so this one really connects to a filesystem unix
 * socket and sends what is written with the descriptors set for sending (SCM_RIGHTS), through the
 * JNI helper host/native/sendfd.c (target/native/libhostsendfd.so).
 */
@Implements(LocalSocket.class)
public class HostLocalSocket {
    static {
        // The library is loaded once when the class initialises, before any of the native methods
        // below can run.
        System.load(new File("target/native/libhostsendfd.so").getAbsolutePath());
    }

    /**
     * -1 means no open socket, so close skips the native close and calling it twice does nothing.
     */
    int sock = -1;
    String path;
    FileDescriptor[] fds;

    static native int connect0(String path) throws IOException;

    static native void send0(int sock, int b, FileDescriptor fd) throws IOException;

    static native void close0(int sock);

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        sock = connect0(endpoint.getName());
        path = endpoint.getName();
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        this.fds = fds;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                send0(sock, b, fds == null ? null : fds[0]);
                AppHost.print("local socket " + new File(path).getName() + ": sent byte " + b
                        + (fds == null ? "" : " with a descriptor"));
                // Cleared after each byte, so a descriptor goes only with the first byte written
                // after it is set.
                fds = null;
            }
        };
    }

    @Implementation
    protected void close() {
        if (sock >= 0) {
            close0(sock);
        }
        sock = -1;
    }
}
