/*
 * Mutable static defaults: two bounds both at 65, two timeouts of 1000*60*5 = 300000 ms (five
 * minutes), zero retries, and a flag that starts off.
 */
package app.alerts;

/*** 

System configuration values

**/   

public class AppConfig {
    public static int lowerBound = 65;
    public static int upperBound = 65;
    public static int idleTimeoutMs = 1000 * 60 * 5;
    public static int sessionTimeoutMs = 1000 * 60 * 5;
    public static int retryCount = 0;
    public static boolean isEnabled = false;
}
