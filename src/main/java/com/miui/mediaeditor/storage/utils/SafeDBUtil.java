/*
 * Runs content queries so that exceptions do not escape. queryToCursor obtains a cursor, querying
 * the provider directly when it lives in this process. safeQuery passes that cursor to a
 * QueryHandler and then closes it. Failures are logged and become a null cursor, or a second
 * handler call with null.
 */
package com.miui.mediaeditor.storage.utils;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import com.miui.mediaeditor.storage.entrance.XStorage;

/**
 * 数据库查询工具类，查询异常时只记录日志，并负责释放游标和 ContentProviderClient
 */
public abstract class SafeDBUtil {

    public interface QueryHandler {
        Object handle(Cursor cursor);
    }

    public static Object safeQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                   String sortOrder, QueryHandler handler) {
        Cursor cursor = null;
        try {
            cursor = queryToCursor(uri, projection, selection, selectionArgs, sortOrder);
            if (handler != null) {
                // The cursor may be null, and the finally block closes it once the handler
                // returns, so the handler must finish reading it before returning.
                return handler.handle(cursor);
            }
        } catch (Exception e) {
            XLog.w("SafeDBUtil", e);
        } finally {
            MiscUtils.closeSilently(cursor);
        }
        // With a handler present, this is reached only when the query or the handler threw; the
        // handler is called again with null to supply a fallback. This call sits outside the try,
        // so its exceptions reach the caller.
        return handler == null ? null : handler.handle(null);
    }

    public static Cursor queryToCursor(Uri uri, String[] projection, String selection, String[] selectionArgs,
                                       String sortOrder) {
        ContentProviderClient client = null;
        try {
            // If no provider matches the authority, the client is null and the next line throws,
            // which is caught and gives null.
            client = XStorage.getContentResolver().acquireContentProviderClient(uri.getAuthority());
            ContentProvider local = client.getLocalContentProvider();
            // The anonymous wrapper can capture only an effectively final variable, and client is
            // reassigned below.
            final ContentProviderClient finalClient = client;
            if (local != null) {
                Cursor localCursor = local.query(
                        uri, projection, selection, selectionArgs, sortOrder);
                if (localCursor == null) {
                    releaseSilently(client);
                    return null;
                }
                // 游标关闭时释放 client
                client = null;
                // Closing this wrapper releases the client, so whoever closes the cursor ends the
                // client's use.
                return new CursorWrapper(localCursor) {
                    @Override
                    public void close() {
                        super.close();
                        releaseSilently(finalClient);
                    }
                };
            }
            releaseSilently(client);
            // For a provider outside this process, the resolver manages its own connection.
            return XStorage.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (Exception e) {
            XLog.w("SafeDBUtil", e);
            return null;
        } finally {
            releaseSilently(client);
        }
    }

    private static void releaseSilently(ContentProviderClient client) {
        if (client != null) {
            try {
                client.release();
            } catch (Exception ignore) {
            }
        }
    }
}
