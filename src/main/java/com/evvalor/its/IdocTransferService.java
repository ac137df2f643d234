package com.evvalor.its;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Component scanning starts from this package, so beans under com.evvalor.its are found.
 */
@SpringBootApplication
public class IdocTransferService {
    public static void main(String[] args) {
        SpringApplication.run(IdocTransferService.class, args);
    }
}
