package edu.ixlaza.pmglab.ccf.type.stringbased;

import java.net.InetSocketAddress;
import java.util.function.Function;

public class IPSocketBox extends StringBasedBox<InetSocketAddress> {
    private final static Function<String, InetSocketAddress> converter = (chars) -> {
        try {
            // ":8080" and "8080" both give the wildcard address on port 8080, while "host:8080"
            // binds that host. Splitting happens at the last colon.
            int index = chars.lastIndexOf(":");

            if (index != -1) {
                if (index == 0) {
                    return new InetSocketAddress(Integer.parseInt(chars.substring(index + 1)));
                } else {
                    String host = chars.substring(0, index);
                    int slash = host.indexOf('/');
                    if (slash != -1) {
                        host = slash == 0 ? host.substring(1) : host.substring(0, slash);
                    }
                    return new InetSocketAddress(host, Integer.parseInt(chars.substring(index + 1)));
                }
            } else {
                return new InetSocketAddress(Integer.parseInt(chars));
            }
        } catch (Exception | Error e) {
            throw new RuntimeException(e);
        }
    };

    public IPSocketBox() {
        super(converter);
    }

    /**
     * Builds the address directly from host and port without going through the text converter.
     */
    public IPSocketBox set(String host, int port) {
        this.value = new InetSocketAddress(host, port);

        return this;
    }

    @Override
    public IPSocketBox newInstance() {
        return new IPSocketBox();
    }
}
