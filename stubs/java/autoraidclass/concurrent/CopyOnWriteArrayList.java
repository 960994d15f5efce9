// Replacement for the array-agent client library's copy-on-write list, handing on to java.util.concurrent.
package autoraidclass.concurrent;

public class CopyOnWriteArrayList extends java.util.concurrent.CopyOnWriteArrayList {
}
