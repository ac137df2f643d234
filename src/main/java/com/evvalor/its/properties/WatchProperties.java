/*
 * Holds the watcher's settings, each injected from an xml-watcher.* Spring placeholder, so startup
 * fails if one is missing. The directory getters build a new Path from the stored string on every
 * call, and relative paths resolve against the working directory.
 */
package com.evvalor.its.properties;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class WatchProperties {

    @Value("${xml-watcher.watch.directory}")
    private String watchDirectory;

    @Value("${xml-watcher.error.directory}")
    private String errorDirectory;

    @Value("${xml-watcher.archive.directory}")
    private String archiveDirectory;

    @Value("${xml-watcher.xml.endpoint}")
    private String xmlEndpoint;

    /**
     * Read as whole seconds; the same value sets both the poll period and the minimum file age.
     */
    @Value("${xml-watcher.poll-interval-seconds}")
    private int pollIntervalSeconds;

    public Path getWatchDirectory() {
        return Paths.get(watchDirectory);
    }



    public String getXmlEndpoint() {
        return xmlEndpoint;
    }


    public int getPollIntervalSeconds() {
        return pollIntervalSeconds;
    }


    public Path getErrorDirectory() {
        return Paths.get(errorDirectory);
    }

    public Path getArchiveDirectory() {
        return Paths.get(archiveDirectory);
    }

}
