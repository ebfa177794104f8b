package ai.zallavel.core.watcher

import ai.zallavel.core.logging.AppLogger
import java.io.File
import java.io.IOException
import java.nio.file.ClosedWatchServiceException
import java.nio.file.FileSystem
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchKey
import java.nio.file.WatchService

/**
 * [DirectoryEvents] backed by one [WatchService] per [FileSystem], created
 * lazily for the file system of the first observed directory on it and shared
 * by every observed directory on that file system.
 *
 * Each service is drained by its own daemon thread, started on first use and
 * ended when the service is closed. A delete-only event batch still raises
 * the observers' callbacks.
 */
class NioDirectoryEvents : DirectoryEvents, AutoCloseable {

    /**
     * Guards services, callbacks and closed; callbacks are always invoked outside it.
     */
    private val lock = Any()

    /** One lazily started watch service per file system. */
    private val services = HashMap<FileSystem, WatchService>()

    /** Live registrations per key, so multiple consumers can share one dir. */
    private val callbacks = HashMap<WatchKey, MutableList<Registration>>()

    private var closed = false

    private inner class Registration(
        val key: WatchKey,
        val onChange: () -> Unit,
    ) : AutoCloseable {
        override fun close() {
            synchronized(lock) {
                // A second close, or a close after the key went invalid or the whole watcher
                // closed, finds no list and does nothing.
                val list = callbacks[key] ?: return
                list.remove(this)
                if (list.isEmpty()) {
                    // Last observer gone: free the OS watch.
                    callbacks.remove(key)
                    // Cancelling only when the list empties keeps the OS watch alive while another
                    // consumer of the same directory still holds a registration.
                    key.cancel()
                }
            }
        }
    }

    override fun watch(directory: File, onChange: () -> Unit): AutoCloseable {
        val path = directory.toPath()
        synchronized(lock) {
            if (closed) throw IOException("Directory events are closed.")
            // Created under the lock, so two first watches on one file system cannot start two
            // services and two drain threads.
            val service = services.getOrPut(path.fileSystem) {
                startService(path.fileSystem)
            }
            // IOException from register propagates unchanged.
            val key = path.register(
                service,
                StandardWatchEventKinds.ENTRY_CREATE,
                StandardWatchEventKinds.ENTRY_DELETE,
            )
            return Registration(key, onChange).also {
                // Registering a directory already watched on this service returns the same key, so
                // consumers of one directory share a list here.
                callbacks.getOrPut(key) { mutableListOf() }.add(it)
            }
        }
    }

    private fun startService(fileSystem: FileSystem): WatchService {
        val service = fileSystem.newWatchService()
        Thread({ drain(service) }, "ZallaVel-watcher-events").apply {
            // Daemon so an unclosed watcher never keeps the process alive.
            isDaemon = true
            start()
        }
        return service
    }

    /** Reads one service's keys for its whole life, notifying observers. */
    private fun drain(service: WatchService) {
        while (true) {
            val key = try {
                // take() follows the WatchService.close contract: a service
                // closed while blocked throws here and the drain exits.
                service.take()
            } catch (cancelled: ClosedWatchServiceException) {
                return
            } catch (interrupted: InterruptedException) {
                return
            }

            // An empty batch on a still-valid key is skipped below, so observers are called at
            // most once per key wake-up whether the batch held one event or many.
            val changed = key.pollEvents().isNotEmpty()
            // Snapshot under the lock; notify outside it so a slow consumer
            // callback never stalls registration or the service teardown.
            val toNotify = synchronized(lock) { callbacks[key]?.toList() ?: emptyList() }
            // Reset must follow pollEvents, or the key stays signalled and never queues again; it
            // runs after the snapshot so observers of an invalid key still get this last call.
            val stillValid = key.reset()
            if (!stillValid) {
                // The key is no longer valid; drop its observers.
                synchronized(lock) { callbacks.remove(key) }
            }

            // Observers hear about real events and about a key going invalid.
            if (!changed && stillValid) continue
            for (registration in toNotify) {
                try {
                    registration.onChange()
                } catch (error: Exception) {
                    // A faulty consumer must not kill the drain thread.
                    AppLogger.warning("Watcher event handler failed: ${error.message ?: error}")
                }
            }
        }
    }

    override fun close() {
        val toClose = synchronized(lock) {
            closed = true
            // Cleared before the services close, so late key wake-ups find no observers.
            callbacks.clear()
            services.values.toList().also { services.clear() }
        }
        for (service in toClose) {
            // Wakes each drain thread out of take() with a cancellation.
            runCatching { service.close() }
        }
    }
}
