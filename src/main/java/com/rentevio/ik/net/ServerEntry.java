package com.rentevio.ik.net;

/**
 * A PC that answered the discovery.
 */
public class ServerEntry {
    private final String host;
    private final int port;
    private String name;
    private String platform;

    /**
     * Host and port are fixed. Name and platform stay null until set, and FindServerDialog treats
     * equal hosts as one PC.
     */
    public ServerEntry(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
