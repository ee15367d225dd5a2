/*
 * Callback that receives the completed Future, from which a result can be read.
 */
package com.miui.extraphoto.common.threadpool;

import java.util.concurrent.Future;

public interface FutureListener<T> {
    void onFutureDone(Future<T> future);
}
