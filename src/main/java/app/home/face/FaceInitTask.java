/*
 * Runnable that calls `initFaceSdk()` on the given `LandingFragment`; `LandingFragment` starts it
 * on its own thread.
 */
package app.home.face;

public class FaceInitTask implements Runnable {
  public final LandingFragment landing;

  public FaceInitTask(LandingFragment landing) {
      this.landing = landing;
  }

  @Override
  public void run() {landing.initFaceSdk();}
}
