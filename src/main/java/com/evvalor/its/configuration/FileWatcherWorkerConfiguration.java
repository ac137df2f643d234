package com.evvalor.its.configuration;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.WatchService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Configuration class for file watcher worker.
 * This class is used to define beans and configurations related to file watching.
 */
@Configuration
public class FileWatcherWorkerConfiguration {

    /**
     * The worker registers the watch directory with this service at startup, and registration
     * fails if that directory does not exist.
     */
    @Bean
    public WatchService watchService() throws IOException {
        return FileSystems.getDefault().newWatchService();
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

}
