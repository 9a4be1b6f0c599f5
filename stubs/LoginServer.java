/*
 * Stand-in for the VNET login server, on loopback: each account given (FQDN, password, ...) gets its
 * own address in 198.18.0.0/15 and a fresh key; a wrong password gets result 0.
 */
package com.example.VnProject;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LoginServer {
    public static HttpServer start(String... accounts) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/login_check.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                form.put(field.split("=")[0], URLDecoder.decode(field.substring(field.indexOf('=') + 1), UTF_8));
            }
            int i = Arrays.asList(accounts).indexOf(form.get("fqdn"));
            byte[] body = (i % 2 == 0 && accounts[i + 1].equals(form.get("password"))
                    ? "{\"result\":1,\"ad_address\":\"198.18.1." + (i / 2 + 1) + "\",\"key\":\"" + UUID.randomUUID() + "\"}"
                    : "{\"result\":0}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
