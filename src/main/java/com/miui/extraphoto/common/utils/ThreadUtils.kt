/*
 * Supplies one shared fixed-size pool for background work; the pool is built lazily on the first
 * executeBackground call, and its threads are named with a prefix and a running number.
 */
package com.miui.extraphoto.common.utils

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

abstract class ThreadUtils {
    private class NamedThreadFactory(private val namePrefix: String) : ThreadFactory {
        private val threadNumber = AtomicInteger(1)

        override fun newThread(r: Runnable): Thread {
            // Numbers start at 1 and rise with each new thread, giving names such as
            // DocPhotoProcessor-1 and DocPhotoProcessor-2.
            val thread = Thread(r, namePrefix + "-" + threadNumber.getAndIncrement())
            thread.priority = Thread.NORM_PRIORITY // 默认优先级
            return thread
        }
    }

    companion object {
        fun newOptimizedThreadPool(): ExecutorService {
            val cores = Runtime.getRuntime().availableProcessors()
            // Uses one fewer than the core count, capped at four and never below one: 8 cores give
            // 4, 3 cores give 2, 1 core gives 1.
            val threadCount = if (cores > 1) Math.min(cores - 1, 4) else 1 // 限制后台线程不超过4个&保留1核给系统
            return Executors.newFixedThreadPool(threadCount, NamedThreadFactory("DocPhotoProcessor"))
        }

        private val backgroundExecutor by lazy {
            newOptimizedThreadPool()
        }

        @JvmStatic
        fun executeBackground(call: Runnable) {
            backgroundExecutor.execute(call)
        }
    }
}
