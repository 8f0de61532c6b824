/*
 * Represents a discovered unit by its IPv4 address string.
 */
package com.melravel.client.model;

public class Player {
    String ip;

    public Player(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }
}
