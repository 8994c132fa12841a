/*
 * Lets only one thread at a time run a subset of the engine's calls by taking a single-permit
 * semaphore before delegating to the superclass and releasing it afterwards. Calls not overridden
 * here reach the superclass without the permit. When a thread is interrupted while waiting, each
 * method falls back to a fixed outcome: 0, null, an exception, or for releaseFace a second,
 * uninterruptible attempt.
 */
package com.quanetia.android.biometric.syvazo56;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.concurrent.Semaphore;

public final class SynchronizedFaceEngine extends StandardFaceEngine {


    /**
     * One permit makes it a mutex; a Semaphore is not reentrant, so a thread already holding it
     * that calls one of these methods blocks forever.
     */
    public Semaphore lock2 = new Semaphore(1);

    @Override
    public int getFaceAttribute(long face_id, int option_id) {

        boolean acquired = false;
        try {
            lock2.acquire();
            // Set only after acquire succeeds, so finally never returns a permit this thread did
            // not take, which would let two callers in at once.
            acquired = true;
            return super.getFaceAttribute( face_id, option_id);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Interrupted while waiting: 0 is returned and the engine is not called.
            return 0;
        } finally {
            if (acquired) lock2.release();
        }
    }

    @Override
    public int detect(Bitmap bitmap) {
        boolean acquired = false;
        try {
            lock2.acquire();
            acquired = true;
            return super.detect(bitmap);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt status cleared by the exception before returning 0.
            Thread.currentThread().interrupt();
            return 0;
        } finally {
            if (acquired) lock2.release();
        }
    }

    @Override
    public Rect getFaceRect(long face_id) {
        boolean acquired = false;
        try {
            lock2.acquire();
            acquired = true;
            return super.getFaceRect(face_id);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (acquired) lock2.release();
        }
    }

    @Override
    public int getLiveness(long face_id) {
        boolean acquired = false;
        try {
            lock2.acquire();
            acquired = true;
            return super.getLiveness(face_id);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (acquired) lock2.release();
        }
    }

    @Override
    public int detectRaw(byte[] img_data, int img_width, int img_height, int liveness_models) {
        boolean acquired = false;
        try {
            lock2.acquire();
            acquired = true;
            return super.detectRaw(img_data, img_width, img_height, liveness_models);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            return 0;
        } finally {
            if (acquired) lock2.release();
        }
    }

    @Override
    public long getFaceId(int index) {
        boolean acquired = false;
        try {
            lock2.acquire();
            acquired = true;
            return super.getFaceId(index);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (acquired) lock2.release();
        }
        // Reached only when acquire was interrupted, since a successful call returns inside try;
        // no permit was taken, so finally released nothing.
        throw new IllegalArgumentException("The face is null");
    }

    @Override
    public byte[] extractTemplate(Bitmap bitmap) {
        boolean acquired = false;
        try {
            lock2.acquire();
            acquired = true;
            return super.extractTemplate(bitmap);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (acquired) lock2.release();
        }
    }

    @Override
    public float[] getFacePose(long face_id) {
        boolean acquired = false;
        try {
            lock2.acquire();
            acquired = true;
            return super.getFacePose(face_id);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (acquired) lock2.release();
        }
    }

    @Override
    public byte[] getFaceFeature(long face_id) {
        boolean acquired = false;
        try {
            lock2.acquire();
            acquired = true;
            return super.getFaceFeature(face_id);
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (acquired) lock2.release();
        }
    }

    @Override
    public void releaseFace(long face_id) {
        try {
            lock2.acquire();
            super.releaseFace(face_id);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // On interrupt the face is still released: the thread waits for the permit without
            // interruption, releases the face, then re-sets its interrupt flag.
            lock2.acquireUninterruptibly();
            super.releaseFace(face_id);
            Thread.currentThread().interrupt();
        } finally {
            // Both paths hold the permit by the time this runs, so this single release is
            // balanced.
            lock2.release();
        }
    }
}
