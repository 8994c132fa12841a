/*
 * Runnable that calls checkLicense on the given LandingFragment each time it is run or posted.
 */
package app.privavel.landing;

public class ResumeRunnable implements Runnable {
    public final LandingFragment target;

    public ResumeRunnable(LandingFragment target) {
        this.target = target;
    }

    @Override
    public void run() {
        target.checkLicense();
    }
}
