// Stand-in for com.arosii.io.fam.FAMConnection (FAM binding, not served), on java.nio's
// WatchService: a monitor request first reports Exists for what is there and EndExist, then
// Created / Deleted / Changed as they happen. nextEvent() blocks until an event arrives.
package com.arosii.io.fam;

import java.io.File;
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;

public class FAMConnection {
    private final LinkedBlockingQueue<FAMEvent> events = new LinkedBlockingQueue<FAMEvent>();
    private final Map<WatchKey, List<FAMRequest>> requests = new HashMap<WatchKey, List<FAMRequest>>();
    private WatchService watcher;
    private int nextId = 1;

    FAMConnection() {
        try {
            watcher = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            throw new RuntimeException("Cannot open a watch service", e);
        }
        Thread t = new Thread(this::pump, "FAM stand-in");
        t.setDaemon(true);
        t.start();
    }

    public FAMRequest monitorDirectory(String path) {
        File dir = new File(path).getAbsoluteFile();
        FAMRequest req = register(dir, dir.toPath(), true);
        events.add(new FAMEvent(req, FAM.Exists, dir.getPath()));
        String[] names = dir.list();
        if (names != null)
            for (String name : names)
                events.add(new FAMEvent(req, FAM.Exists, name));
        events.add(new FAMEvent(req, FAM.EndExist, dir.getPath()));
        return req;
    }

    public FAMRequest monitorFile(String path) {
        File file = new File(path).getAbsoluteFile();
        FAMRequest req = register(file, file.getParentFile().toPath(), false);
        if (file.exists())
            events.add(new FAMEvent(req, FAM.Exists, file.getPath()));
        events.add(new FAMEvent(req, FAM.EndExist, file.getPath()));
        return req;
    }

    public FAMEvent nextEvent() {
        try {
            return events.take();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private synchronized FAMRequest register(File target, Path watched, boolean directory) {
        FAMRequest req = new FAMRequest(nextId++, target.getPath(), directory);
        try {
            WatchKey key = watched.register(watcher, StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
            requests.computeIfAbsent(key, k -> new ArrayList<FAMRequest>()).add(req);
        } catch (IOException e) {
            throw new RuntimeException("Cannot monitor " + target, e);
        }
        return req;
    }

    private void pump() {
        while (true) {
            WatchKey key;
            try {
                key = watcher.take();
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            List<FAMRequest> reqs;
            synchronized (this) {
                reqs = new ArrayList<FAMRequest>(requests.getOrDefault(key, Collections.emptyList()));
            }
            for (WatchEvent<?> ev : key.pollEvents()) {
                if (ev.kind() == StandardWatchEventKinds.OVERFLOW)
                    continue;
                String name = ev.context().toString();
                int code = ev.kind() == StandardWatchEventKinds.ENTRY_CREATE ? FAM.Created
                    : ev.kind() == StandardWatchEventKinds.ENTRY_DELETE ? FAM.Deleted : FAM.Changed;
                for (FAMRequest req : reqs) {
                    if (req.directory)
                        events.add(new FAMEvent(req, code, name));
                    else if (new File(req.path).getName().equals(name))
                        events.add(new FAMEvent(req, code, req.path));
                }
            }
            key.reset();
        }
    }
}
