package com.evvalor.its.service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Fetches machine-to-machine access tokens from Auth0 with the client-credentials grant.
 */
@Service
public class Auth0Service {

    private static final Logger log = LoggerFactory.getLogger(Auth0Service.class);

    private final RestTemplate restTemplate;

    @Value("${auth0.token-url}")
    private String tokenUrl;

    @Value("${auth0.client-id}")
    private String clientId;

    @Value("${auth0.client-secret}")
    private String clientSecret;

    @Value("${auth0.audience}")
    private String audience;

    public Auth0Service(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * Asks the token URL for a new token on each call. When Auth0 refuses or cannot be reached,
     * the RestTemplate exception is thrown to the caller.
     */
    public String getAccessToken() {
        Map<String, String> request = Map.of(
                "grant_type", "client_credentials",
                "client_id", clientId,
                "client_secret", clientSecret,
                "audience", audience);
        Map<?, ?> response = restTemplate.postForObject(tokenUrl, request, Map.class);
        log.info("Access token obtained from {}", tokenUrl);
        return (String) response.get("access_token");
    }
}
