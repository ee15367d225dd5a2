/*
 * Stands in for miuix's Application (not served): the platform Application.
 */
package miuix.app;

public class Application extends android.app.Application {
}
