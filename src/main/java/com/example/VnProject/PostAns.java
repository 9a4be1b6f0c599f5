/*
 * Holds a login reply: the address that MainActivity stores as "vip", and a key string.
 */
package com.example.VnProject;

public class PostAns {
    public String address;
    public String key;

    public void SetPostAns(String address, String key) {
        this.address = address;
        this.key = key;
    }
}
