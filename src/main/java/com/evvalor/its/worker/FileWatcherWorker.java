package com.evvalor.its.worker;

import com.evvalor.its.properties.WatchProperties;
import com.evvalor.its.xml.IdocProcessor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class FileWatcherWorker {

    private static final Logger log = LoggerFactory.getLogger(FileWatcherWorker.class);

    private final WatchService watchService;
    private final WatchProperties properties;
    private final IdocProcessor idocProcessor;
    private ScheduledExecutorService scheduler;

    public FileWatcherWorker(WatchService watchService, WatchProperties properties, IdocProcessor idocProcessor) {
        this.watchService = watchService;
        this.properties = properties;
        this.idocProcessor = idocProcessor;
    }

    /**
     * Polling starts during context initialization, so a registration failure aborts startup.
     */
    @PostConstruct
    public void init() throws IOException {
        startWatching();
    }

    public void startWatching() throws IOException {
        Path watchDirectory = properties.getWatchDirectory();
        watchDirectory.register(watchService, StandardWatchEventKinds.ENTRY_CREATE);

        long interval = properties.getPollIntervalSeconds();
        // One thread, so files are handled one at a time and runs never overlap; a slow run delays
        // later runs instead.
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // Initial delay 0: the first poll runs immediately.
        scheduler.scheduleAtFixedRate(() -> {
            log.info("Scheduler triggered: polling for new files in {}", watchDirectory);
            // Any file still in the directory is picked up again on the next poll, so process must
            // move it out to avoid resending.
            try (Stream<Path> files = Files.list(watchDirectory)) {
                // The suffix check ignores case, so ".XML" matches; a directory with such a name
                // would also pass.
                // A file changed within the last interval may still be being copied in, so it waits
                // for a later poll rather than being sent in part.
                files
                        .filter(p -> p.toString().toLowerCase().endsWith(".xml"))
                        .filter(p -> System.currentTimeMillis() - p.toFile().lastModified()
                                >= TimeUnit.SECONDS.toMillis(interval))
                        .forEach(xmlPath -> {
                            log.info("Processing XML file: {}", xmlPath);
                            idocProcessor.process(xmlPath);
                        });
            } catch (IOException e) {
                log.error("I/O error when listing files in {}", watchDirectory, e);
            } catch (Exception e) {
                // Swallowed so the schedule continues, because an exception escaping the task
                // cancels all later runs.
                log.error("Unexpected error during polling", e);
            }
        }, 0, interval, TimeUnit.SECONDS);
    }

    /**
     * Stops polling when the context closes; a poll already running is finished first.
     */
    @PreDestroy
    public void stopWatching() {
        scheduler.shutdown();
    }
}
