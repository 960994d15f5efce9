// Replacement for the array-agent client library's concurrent map, handing on to java.util.concurrent.
package autoraidclass.concurrent;

public class ConcurrentHashMap extends java.util.concurrent.ConcurrentHashMap {
}
