/*
 * Carries one login request: the server URL, the FQDN, the password and a query name such as
 * "login".
 */
package com.example.VnProject;

public class PostData {
    public String url;
    public String fqdn;
    public String password;
    public String query;

    public PostData(String url, String fqdn, String password, String query) {
        this.url = url;
        this.fqdn = fqdn;
        this.password = password;
        this.query = query;
    }
}
