/*
 * Reads an XML file as UTF-8 and POSTs it with a bearer token to the configured endpoint. It then
 * moves the file into the archive directory on a 2xx reply, or into the error directory otherwise.
 * Failures in reading, sending or moving also move the file to the error directory.
 */
package com.evvalor.its.xml;

import com.evvalor.its.properties.WatchProperties;
import com.evvalor.its.service.Auth0Service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class IdocProcessor {

    private static final Logger log = LoggerFactory.getLogger(IdocProcessor.class);

    private final Auth0Service auth0Service;
    private final RestTemplate restTemplate;
    private final WatchProperties watchProperties;


    public IdocProcessor(Auth0Service auth0Service,WatchProperties watchProperties) {
        this.auth0Service = auth0Service;
        // Created here, so settings applied to the RestTemplate bean do not reach this client.
        this.restTemplate = new RestTemplate();
        this.watchProperties = watchProperties;

    }

    public void process(Path xmlPath) {
        // The token is fetched outside the try, so a failure here reaches the caller and the file
        // stays where it is.
        String jwtToken = auth0Service.getAccessToken();

        try {
            String xml = Files.readString(xmlPath, StandardCharsets.UTF_8);

            // Send XML using RestTemplate
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_XML);
            headers.set("Authorization", "Bearer " + jwtToken);
            HttpEntity<String> request = new HttpEntity<>(xml, headers);
            String externalApiUrl = watchProperties.getXmlEndpoint();

            // The default error handler throws on 4xx and 5xx replies, so those go to the catch
            // block; the else branch only sees other non-2xx codes.
            ResponseEntity<String> response = restTemplate.exchange(
                    externalApiUrl, HttpMethod.POST, request, String.class);

            Path targetDir;
            if (response.getStatusCode().is2xxSuccessful()) {
                targetDir = watchProperties.getArchiveDirectory();
                log.info("XML sent successfully: {}", response.getBody());
            } else {
                targetDir = watchProperties.getErrorDirectory();
                log.error("Error sending XML: {}", response.getStatusCode());
            }
            Files.createDirectories(targetDir);

            Path targetPath = targetDir.resolve(xmlPath.getFileName());
            // Moving the file out of the watched directory keeps later polls from sending it
            // again; an earlier file with the same name in the target is overwritten.
            Files.move(xmlPath, targetPath, StandardCopyOption.REPLACE_EXISTING);

        } catch (Exception e) {
            log.error("Could not read XML file {}", xmlPath, e);
            try {
                Path errorDir = watchProperties.getErrorDirectory();
                Files.createDirectories(errorDir);
                Path targetPath = errorDir.resolve(xmlPath.getFileName());
                Files.move(xmlPath, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException moveEx) {
                // The file then stays in the watched directory and is sent again on the next poll.
                log.error("Failed to move file {} to error directory", xmlPath, moveEx);
            }
        }
    }
}
