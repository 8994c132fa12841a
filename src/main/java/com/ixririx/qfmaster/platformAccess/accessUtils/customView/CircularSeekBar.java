/*
 * Draws a 24-hour dial of time ranges and, for an admin in edit mode, lets a finger drag one
 * range's end points, then merges or trims ranges that meet. Each RangePair holds two Pointers
 * whose minutes count ten-minute slots out of max, and recalculateAll2 turns those slots into
 * angles, the track path, per-pointer paths and screen positions, in that order. recalculateAll2
 * has to run again whenever max, the radii or the pairs change. onMeasure sets the radii,
 * onTouchEvent picks the shown range and moves pointers, and onDraw paints hour labels, every
 * range arc, the chosen range's pointers and the centred texts, all reading and editing the shared
 * rangePairs and pointers lists.
 */
package com.ixririx.qfmaster.platformAccess.accessUtils.customView;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixririx.qfmaster.R;
import com.ixririx.qfmaster.utils.object.DateTimeHelper;

import app.access.schedule.DoorInfoPagerAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.ListIterator;

/**
 * A circular 24-hour seek bar that shows time ranges as arcs and lets an
 * admin in edit mode drag their start and end pointers.
 */

public class CircularSeekBar extends View {

    public final String logTag = CircularSeekBar.class.getSimpleName();
    /**
     * Screen density scale, read when the view is built, used to turn dp defaults and the blur
     * radius into pixels.
     */
    public final float density = getResources().getDisplayMetrics().density;
    public final static int CIRCLE_COLOR = Color.rgb(0xDA, 0xDA, 0xDB);
    public final static int PROGRESS_COLOR = Color.rgb(0x78, 0xBC, 0xE2);
    public final static int POINTER_COLOR = Color.argb(235, 74, 138, 255);
    public final static int POINTER_HALO_COLOR = Color.argb(135, 74, 138, 255);
    public final static int POINTER_HALO_COLOR_ON_TOUCH = Color.argb(135, 74, 138, 255);
    public int pointerAlpha = 135;
    public int pointerAlphaOnTouch = 100;

    /**
     * Shared paints built by initPaints; pointers without their own colour draw with these.
     */
    public Paint circlePaint;
    public Paint circleFillPaint;
    public Paint progressPaint;
    public Paint progressGlowPaint;
    public Paint pointerPaint;
    public Paint pointerHaloPaint;
    public Paint pointerRingPaint;
    /**
     * Touch angles measured from the start and end points, and their complements, recomputed on
     * every touch event.
     */
    public float touchAngleFromStart;
    public float touchAngleFromEnd;
    public float reverseTouchAngle;
    public float reverseEndAngle;
    /**
     * Density plus a quarter, used by the first onDraw as the unit for the hour-label inset; at
     * density 2 the inset grows by 22 pixels.
     */
    public float labelPadding = getResources().getDisplayMetrics().density + 0.25f;
    /**
     * When set, a drag that wraps past the start or end of the sweep sets progress to 0 or max
     * instead of moving the pointer.
     */
    public boolean lockEnabled = true;
    /**
     * Half-width in degrees of the angular window around a pointer that counts as touching it;
     * recomputed on each touch event.
     */
    public float pointerAngleSlop;
    /**
     * Direction flags for the current drag, derived from jumps in the touch angle across the start
     * point.
     */
    public boolean movingForward;
    public boolean movingBackward = true;
    public boolean pointerDragging = false;
    /**
     * Angle from the start and distance from the centre of the latest touch.
     */
    public float touchAngle;
    public float touchRadius;
    public float touchDistance;
    public float touchAngleDegrees;
    /**
     * Ring of accepted touch distances around the arc radius, recomputed on each touch event.
     */
    public float innerTouchRadius;
    public float outerTouchRadius;
    /**
     * Previous accepted touch angle measured from startAngle, compared with the next sample to
     * detect wrap-around.
     */
    public float lastTouchAngle;
    /**
     * Arc radii in pixels, set by onMeasure; the circle bounds and the touch ring are built from
     * them.
     */
    public float verticalRadius;
    public float horizontalRadius;
    public float angleDelta;
    public float reverseAngleDelta;
    /**
     * Tracks which side of the start point the drag is on: a clockwise move without a wrap sets it
     * and a counter-clockwise move without a wrap clears it.
     */
    public boolean crossedZero;
    public float strokeWidth;
    public float pointerRadius;
    public float pointerHaloWidth;
    public float pointerStrokeWidth;
    /**
     * Set by the first onDraw once the label geometry has been computed.
     */
    public boolean initialized;
    /**
     * Angles follow the canvas convention, degrees clockwise from the positive x axis, so 270 is
     * the top of the circle.
     */
    public float startAngle;
    public float endAngle;
    /**
     * Degrees covered by the track from startAngle to endAngle, set by computeSweepAngle.
     */
    public float sweepAngle;
    public int circleColor = CIRCLE_COLOR;
    public int circleProgressColor = PROGRESS_COLOR;
    public int pointerColor = POINTER_COLOR;
    public int pointerHaloColor = POINTER_HALO_COLOR;
    public int pointerHaloColorOnTouch = POINTER_HALO_COLOR_ON_TOUCH;
    public int circleFillColor = 0;
    /**
     * Number of slots on the dial; readAttributes defaults it to 144.
     */
    public int max;
    /**
     * Set to 0 or max when a locked drag wraps; saved and restored with the view state.
     */
    public int progress;
    public boolean touchEnabled = true;
    public boolean clampToBounds;
    /**
     * When set, onMeasure makes the view square and uses equal radii.
     */
    public boolean keepSquare;
    public boolean use25HourClock = false;
    /**
     * When set, a drag keeps moving the pointer even when the finger is beyond outerTouchRadius.
     */
    public boolean ignoreOutsideTouch;
    /**
     * Upper limits that onMeasure applies to the radii when clampToBounds is set.
     */
    public float maxWidthInset;
    public float maxHeightInset;
    public int viewWidth = 0;
    public int viewHeight = 0;
    /**
     * Label geometry is filled in on the first onDraw call from the laid-out size.
     */
    public int labelTextSize = 0;
    /**
     * Pointer being dragged, chosen by findPointerAt on ACTION_DOWN.
     */
    public Pointer selectedPointer;
    /**
     * Full track arc from startAngle over sweepAngle, in coordinates centred on the view.
     */
    public Path arcPath;
    /**
     * Oval of the arc, centred on the origin; onDraw translates the canvas to the view centre
     * before drawing with it.
     */
    public RectF circleBounds = new RectF();
    public SeekBarChangeListener changeListener;
    public Paint hourLabelPaint;
    /**
     * Hour values in drawing order; onDraw draws text only for 0, 6, 12 and 18.
     */
    public int[] hourMarks = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 0};
    public int labelInset = 0;
    public int baseInset = 0;
    public int labelRadius = 0;
    public Rect textBounds = new Rect();
    /**
     * Text shown below the centre as start - end of the chosen range; cleared when ranges merge or
     * collapse.
     */
    public String title = "";
    public String rangeLabel = "";
    public int dayOfWeek;
    /**
     * Flat list of every pointer of every pair; addPointer appends, and clearRangePairs and the
     * release handler remove pointers together with their pairs.
     */
    public ArrayList<Pointer> pointers = new ArrayList<Pointer>();
    public ArrayList<RangePair> rangePairs = new ArrayList<>();
    public boolean editMode = false;
    public boolean admin = false;
    /**
     * Range whose pointers are drawn and which ACTION_DOWN searches for a pointer; null until a
     * draw method or a touch picks one.
     */
    public RangePair selectedRangePair = null;
    /**
     * Range most recently hit by a touch inside its arc.
     */
    public RangePair touchedRangePair;
    public TextPaint highlightTextPaint;

    public TextPaint textPaint;

    /**
     * Selection mode for drawRanges: 1 picks by the current time on the next frame and then
     * becomes 2, 0 keeps the range a touch chose, and any other value picks the earliest range on
     * each frame.
     */
    public int drawPhase = 1;

    /**
     * Range last shown or touched; drawEditRanges reuses it when the selection has been cleared
     * and it is still in rangePairs.
     */
    public RangePair currentRangePair;

    /**
     * Listener for pointer movement and release.
     */
    public interface SeekBarChangeListener {
        /**
         * Receives the pointer's stored slot count as progress and the count recomputed from its
         * angle as progressFloat; the touch handler passes true for fromUser.
         */
        void onPointerMoved(CircularSeekBar seekBar, int progress, float progressFloat, Pointer pointer, boolean fromUser);

        /**
         * Called after a drag ends and any merge, trim or removal has run.
         */
        void onPointerReleased(CircularSeekBar seekBar, Pointer pointer);
    }

    public void setOnSeekBarChangeListener(SeekBarChangeListener l) {

    }

    /**
     * Slot count recomputed from the pointer's current angle rather than its stored minutes field.
     */
    public int getPointerMinutes(Pointer p) {
        return p.getMinutes();
    }

    /**
     * Basic Pointer class
     */
    public class Pointer implements Comparable<Pointer> {
        public int minutes;                 // lock to 10 minute slots
        public float rawAngle;              // angle including the startAngle offset
        public float relativeAngle;         // angle corrected for startAngle
        /**
         * Screen position of the pointer relative to the view centre, filled in by updatePosition.
         */
        public float[] position = new float[2];
        /**
         * Arc from startAngle to this pointer; its end point is the pointer's position.
         */
        public Path pointerPath;
        /**
         * Paints for this pointer: its own when customStyled, otherwise the view's shared paints,
         * assigned by buildPaths.
         */
        public Paint pointerPaint;
        public Paint glowPaint;
        public Paint fillPaint;
        public Paint arcPaint;
        public Paint strokePaint;
        /**
         * Listener the touch handler notifies when this pointer is dragged or released.
         */
        public SeekBarChangeListener listener;
        public CircularSeekBar owner;
        public boolean customStyled = false;
        public int color;
        public int arcColor;
        /**
         * Pair that holds this pointer, found and cached by getRangePair2.
         */
        public RangePair rangePair = null;
        /**
         * Time as HH:mm text; setAngle rewrites it from the slot count, and the release handler
         * may pull it back by one minute.
         */
        public String time;

        /**
         * Converts HH:mm to a slot count: hours times 6 plus minutes rounded to the nearest ten,
         * so 08:34 gives 48 + 3 = 51, 08:35 gives 52 and 23:55 gives 144.
         */
        public Pointer(String time, CircularSeekBar owner) {
            this.time = time;
            int pointerMinutes = 0;
            String arr[] = time.split(":");
            int localMinutes = Integer.parseInt(arr[0]);
            int localSeconds = Integer.parseInt(arr[1]);
            pointerMinutes = pointerMinutes + (localMinutes * 6) + (((localSeconds + 5) / 10));
            this.owner = owner;

            // minutes starts at 0, so a time that rounds to slot 0 skips the recalculation. When
            // built through a RangePair, the pair is not yet in rangePairs, so this pointer's
            // angles are set only by a later recalculateAll2.
            if (this.minutes != pointerMinutes) {
                this.minutes = pointerMinutes;
                if (changeListener != null) {
                    changeListener.onPointerMoved(this.owner, minutes, getPointerMinutes(CircularSeekBar.this.selectedPointer), CircularSeekBar.this.selectedPointer, false);
                }
                recalculateAll2();
                invalidate();
            }
        }

        /**
         * Places the pointer at a canvas angle and snaps minutes to the nearest slot; with max 144
         * and a 360 sweep, a relative angle of 90 gives slot 36, written as 06:00, and slot 51 is
         * written as 08:30.
         */
        public void setAngle(float rawAngle) {
            this.rawAngle = rawAngle;
            updateRelativeAngle();

            // update the minutes property
            this.minutes = Math.round(max * relativeAngle / sweepAngle);
            // The last slot would read 24:00, so it is written as 23:59.
            if (this.minutes == max) {
                this.time = "23:59";
            } else {
                int value = minutes / 6;
                int seconds = (minutes % 6) * 10;
                this.time = String.format("%02d:%02d", value, seconds);
            }
            invalidate();
        }

        /**
         * Finds and caches the pair holding the view's selectedPointer, which is this pointer when
         * the touch handler calls it, then sorts that pair by minutes so index 0 is the earlier
         * end. Once cached, the pair is not searched again. With no match the field stays null and
         * the sort throws NullPointerException, which the callers in onTouchEvent catch.
         */
        public RangePair getRangePair2() {
            if (this.rangePair == null) {
                for (RangePair p : rangePairs) {
                    Log.i("RangePair", p.toString());
                    if (p.getPointers().contains(CircularSeekBar.this.selectedPointer))
                    {
                        this.rangePair = p;
                        Log.i("Parent?","true");
                    }
                    for (Pointer pointer:p.getPointers())
                    {
                        Log.i("Pointer Val",""+pointer.minutes);
                    }
                }
            }
            Collections.sort(this.rangePair.getPointers());
            return this.rangePair;
        }

        // recalculate relativeAngle after startAngle has changed
        public void updateRelativeAngle() {
            // With startAngle 270, a raw angle of 0 gives -270, which wraps to 90.
            this.relativeAngle = this.rawAngle - startAngle;
            this.relativeAngle = (this.relativeAngle < 0) ? this.relativeAngle + 360 : this.relativeAngle;
        }

        public float getRelativeAngle() {
            return this.relativeAngle;
        }

        public int getMinutes() {
            // Derived from relativeAngle with the same rounding as setAngle, not read from the
            // minutes field.
            return Math.round(max * this.relativeAngle / sweepAngle);
        }

        /**
         * Parses the HH:mm time and formats it through DateTimeHelper with the system_preference
         * preferences; if parsing fails, the current date and time are formatted instead.
         */
        public String getTimeLabel() {
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
            Date d = new Date();
            try {
                d = sdf2.parse(this.time);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences tzPrefs = getContext().getSharedPreferences("system_preference", Context.MODE_PRIVATE);
            return DateTimeHelper.getTimeString(tzPrefs, d);

        }

        public String getTime() {
            return this.time;
        }

        public final void updatePosition() {
            // Needs buildPaths to have run first; recalculateAll2 builds the paths before it calls
            // this.
            PathMeasure m = new PathMeasure(this.pointerPath, false);
            // getPosTan reports no position for an empty or zero-length path, and the start of the
            // track is used then.
            if (!m.getPosTan(m.getLength(), this.position, null)) {
                // fall back to the start of the whole arc
                new PathMeasure(arcPath, false).getPosTan(0, this.position, null);
            }
        }

        /**
         * Rebuilds the pointer's arc from the current circleBounds and relativeAngle, then either
         * makes paints in its own colour or points at the view's shared ones. Custom paints are
         * recreated on every call, so changes to them last only until the next recalculation,
         * while changes to the shared paints reach every non-custom pointer.
         */
        public final void buildPaths() {
            this.pointerPath = new Path();
            this.pointerPath.addArc(CircularSeekBar.this.circleBounds, startAngle, this.relativeAngle);
            if (this.customStyled) {
                this.arcPaint = new Paint();
                this.arcPaint.setAntiAlias(true);
                this.arcPaint.setDither(true);
                this.arcPaint.setColor(this.arcColor);
                // The arc stroke is half again as thick as the track, matching progressPaint.
                this.arcPaint.setStrokeWidth(strokeWidth * 1.5f);
                this.arcPaint.setStyle(Paint.Style.STROKE);
                this.arcPaint.setStrokeJoin(Paint.Join.ROUND);
                this.arcPaint.setStrokeCap(Paint.Cap.ROUND);

                this.glowPaint =  new Paint();
                this.glowPaint.set(this.arcPaint);
                this.glowPaint.setMaskFilter(new BlurMaskFilter(density * 5f, BlurMaskFilter.Blur.NORMAL));

                this.fillPaint = new Paint();
                this.fillPaint.setAntiAlias(true);
                this.fillPaint.setDither(true);
                this.fillPaint.setStyle(Paint.Style.FILL);
                this.fillPaint.setColor(this.color);
                this.fillPaint.setStrokeWidth(pointerRadius);

                this.pointerPaint = new Paint();
                this.pointerPaint.set(this.fillPaint);
                this.pointerPaint.setColor(this.color);
                this.pointerPaint.setAlpha(pointerAlpha);
                this.pointerPaint.setStrokeWidth(pointerRadius + pointerHaloWidth);

                this.strokePaint = new Paint();
                this.strokePaint.set(this.fillPaint);
                this.strokePaint.setStrokeWidth(pointerStrokeWidth);
                this.strokePaint.setStyle(Paint.Style.STROKE);
            } else {
                this.arcPaint = owner.progressPaint;
                this.glowPaint = owner.progressGlowPaint;
                this.fillPaint = owner.pointerPaint;
                this.pointerPaint = owner.pointerHaloPaint;
                this.strokePaint = owner.pointerRingPaint;
            }
        }


        @Override
        public int compareTo(Pointer other) {
            if (this.minutes > other.minutes) {
                return 1;
            } else if (this.minutes < other.minutes) {
                return -1;
            }
            return 0;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

    /**
     * Two pointers that bound one time range; addPointer also appends both to the view's flat
     * pointers list.
     */
    public class RangePair {

        public ArrayList<Pointer> pointers;

        public RangePair(String time_1, String time_2) {
            pointers = new ArrayList<>();
            Pointer pointer_1 = addPointer(time_1);
            Pointer pointer_2 = addPointer(time_2);
            pointers.add(pointer_1);
            pointers.add(pointer_2);
        }

        /**
         * Same as the two-time constructor but gives both pointers their own colour; the colour
         * takes effect at the next buildPaths, since the pointers were built before it was set.
         */
        public RangePair(String time_1, String time_2, int color) {
            pointers = new ArrayList<>();
            Pointer pointer_1 = addPointer(time_1);
            Pointer pointer_2 = addPointer(time_2);
            pointers.add(pointer_1);
            pointers.add(pointer_2);
            pointers.get(0).customStyled = true;
            pointers.get(0).color = color;
            pointers.get(0).arcColor = color;
            pointers.get(1).customStyled = true;
            pointers.get(1).color = color;
            pointers.get(1).arcColor = color;
        }

        /**
         * Returns the live list, so sorting it reorders the pair in place.
         */
        public ArrayList<Pointer> getPointers() {
            return this.pointers;
        }

    }

    /**
     * The pointer is appended to the flat list only after its constructor has run.
     */
    public Pointer addPointer(String pointerTime) {
        Pointer newPointer = new Pointer(pointerTime, this);
        pointers.add(newPointer);
        return newPointer;
    }

    /**
     * The pair joins rangePairs only after both pointers exist, so their angles and positions come
     * from the next recalculateAll2.
     */
    public RangePair addRangePair(String pointerTime_1, String pointerTime_2) {
        RangePair newRangePair = new RangePair(pointerTime_1, pointerTime_2);
        rangePairs.add(newRangePair);
        return newRangePair;
    }

    public RangePair addRangePairWithColor(String pointerTime_1, String pointerTime_2, int color) {
        RangePair newRangePair = new RangePair(pointerTime_1, pointerTime_2, color);
        rangePairs.add(newRangePair);
        return newRangePair;
    }

    /**
     * Both getters return the live rangePairs list, not a copy, so a caller's changes show up in
     * what is drawn.
     */
    public ArrayList<RangePair> getRangePair() {
        return this.rangePairs;
    }

    public ArrayList<RangePair> getAllRangePairs() {
        return this.rangePairs;
    }

    /**
     * Re-derives each pointer's relativeAngle from its rawAngle, so it must follow
     * updatePointerAngles.
     */
    public void updateRelativeAngles() {
        for (RangePair rp : rangePairs) {
            ListIterator<Pointer> listIterator = rp.getPointers().listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().updateRelativeAngle();
            }
        }
    }

    /**
     * Needs each pointer's path from rebuildPointerPaths.
     */
    public void updatePointerCoordinates() {
        for (RangePair rp : rangePairs) {
            ListIterator<Pointer> listIterator = rp.getPointers().listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().updatePosition();
            }
        }
    }

    public void rebuildPointerPaths() {
        for (RangePair rp : rangePairs) {
            ListIterator<Pointer> listIterator = rp.getPointers().listIterator();
            while (listIterator.hasNext()) {
                listIterator.next().buildPaths();
            }
        }
    }

    /**
     * Maps slot counts to canvas angles as start plus minutes/max of the sweep, wrapped below 360;
     * with start 270, max 144 and sweep 360, slot 36 gives 270 + 90 = 360, stored as 0.
     */
    public void updatePointerAngles() {
        for (RangePair rp : rangePairs) {
            ListIterator<Pointer> listIterator = rp.getPointers().listIterator();
            while (listIterator.hasNext()) {
                Pointer p = listIterator.next();
                p.rawAngle = ((p.minutes / (float) max) * sweepAngle);
                p.rawAngle = startAngle + p.rawAngle;
                p.rawAngle = p.rawAngle % 360;
            }
        }
    }

    /**
     * Degrees clockwise from startAngle to endAngle: start 270 and end 90 give 180, and the
     * readAttributes defaults of 270 and 269.9 give 359.9. A result of zero or less is treated as
     * a full circle.
     */
    public void computeSweepAngle() {
        sweepAngle = (360 - (startAngle - endAngle)) % 360;
        if (sweepAngle <= 0) {
            sweepAngle = 360;
        }
    }

    /**
     * Builds the shared paints from the colour and size fields, so it must run after
     * readAttributes; a state restore runs it again. Both text paints use 18sp and centre text on
     * the x they are given.
     */
    public void initPaints() {
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setColor(circleColor);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeJoin(Paint.Join.ROUND);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        circleFillPaint = new Paint();
        circleFillPaint.setAntiAlias(true);
        circleFillPaint.setDither(true);
        circleFillPaint.setColor(circleFillColor);
        circleFillPaint.setStyle(Paint.Style.FILL);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setDither(true);
        progressPaint.setColor(circleProgressColor);
        progressPaint.setStrokeWidth(strokeWidth * 1.5f);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        progressGlowPaint = new Paint();
        progressGlowPaint.set(progressPaint);
        // The glow is the progress stroke blurred by 5dp.
        progressGlowPaint.setMaskFilter(new BlurMaskFilter(density * 5f, BlurMaskFilter.Blur.NORMAL));

        pointerPaint = new Paint();
        pointerPaint.setAntiAlias(true);
        pointerPaint.setDither(true);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerPaint.setColor(pointerColor);
        pointerPaint.setStrokeWidth(pointerRadius);

        pointerHaloPaint = new Paint();

        pointerHaloPaint.set(pointerPaint);

        pointerHaloPaint.setColor(pointerHaloColor);
        // The halo keeps the halo colour but takes pointerAlpha as its alpha.
        pointerHaloPaint.setAlpha(pointerAlpha);
        pointerHaloPaint.setStrokeWidth(pointerRadius + pointerHaloWidth);

        pointerRingPaint = new Paint();
        pointerRingPaint.set(pointerPaint);
        pointerRingPaint.setStrokeWidth(pointerStrokeWidth);
        pointerRingPaint.setStyle(Paint.Style.STROKE);

        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);

        highlightTextPaint = new TextPaint();
        highlightTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.orange));
        highlightTextPaint.setTextAlign(Paint.Align.CENTER);

        int textSize =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics());
        textPaint.setTextSize(textSize);
        highlightTextPaint.setTextSize(textSize);
    }

    /**
     * Pointer paths also depend on circleBounds and startAngle, so they are rebuilt along with the
     * track.
     */
    public void buildArcPath() {
        arcPath = new Path();
        arcPath.addArc(this.circleBounds, startAngle, sweepAngle);
        rebuildPointerPaths();
    }

    public boolean isAdmin() {
        return this.admin;
    }

    public boolean isEditMode() {
        return this.editMode;
    }

    /**
     * Compares the title with the holiday string resource; onDraw then draws the title in the
     * highlight colour.
     */
    public boolean isHoliday() {
        if (title.equals(getContext().getResources().getString(R.string.holiday))) {
            return true;
        }
        return false;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public int getCircleFillColor() {
        return circleFillColor;
    }

    public int getCircleProgressColor() {
        return circleProgressColor;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public boolean getIsTouchEnabled() {
        return touchEnabled;
    }

    public synchronized int getMax() {
        return max;
    }

    public int getPointerAlpha() {
        return pointerAlpha;
    }

    public int getPointerAlphaOnTouch() {
        return pointerAlphaOnTouch;
    }

    public int getPointerColor() {
        return pointerColor;
    }

    public int getPointerHaloColor() {
        return pointerHaloColor;
    }

    /**
     * Starts from the first pair and keeps the one whose start time, read as HH:mm digits, is
     * smallest: 08:30 becomes 830 and beats 10:00 as 1000. rangeLabel follows the pick, and an
     * empty list leaves both the selection and the label unchanged.
     */
    public final void selectEarliestRange(ArrayList<RangePair> rangePairs) {
        if (rangePairs.size() == 0) {
            // Do nothing
        } else {
            selectedRangePair = rangePairs.get(0);
            rangeLabel = selectedRangePair.getPointers().get(0).getTimeLabel() + " - " + selectedRangePair.getPointers().get(1).getTimeLabel();
            for (int i = 0; i < rangePairs.size(); i++) {
                // Hour and minute are compared, and a range replaces the current pick only with a
                // strictly earlier start time.
                int earliest = Integer.parseInt(rangePairs.get(i).getPointers().get(0).getTime().replace(":", ""));
                int selected = Integer.parseInt(selectedRangePair.getPointers().get(0).getTime().replace(":", ""));
                if (earliest < selected) {
                    selectedRangePair = rangePairs.get(i);
                    rangeLabel = selectedRangePair.getPointers().get(0).getTimeLabel() + " - " + selectedRangePair.getPointers().get(1).getTimeLabel();
                }
            }
        }
    }

    /**
     * Searches only the selected range's pointers, so selectedRangePair must be set. A touch hits
     * a pointer when its distance lies in the ring shifted out by 3 pixels and its angle is within
     * the slop plus 3 degrees either way round. Example: rawAngle 350 and touch 2 give a delta of
     * 12 and a reverse delta of 348, so a slop of 9 counts as a hit.
     */
    public Pointer findPointerAt(float angleArg, float touchDistance, float innerRadius, float outerRadius, float pointerAngleSlop) {
        Pointer pointer = null;
        for(ListIterator<Pointer> listIterator = this.selectedRangePair.getPointers().listIterator(); listIterator.hasNext(); ) {
            pointer = listIterator.next();
            this.angleDelta = angleArg - pointer.rawAngle;
            this.angleDelta = this.angleDelta < 0 ? this.angleDelta + 360 : this.angleDelta;
            this.reverseAngleDelta = 360 - this.angleDelta;
            // check normal case
            if ((touchDistance >= (innerRadius + 3)) &&
                    (touchDistance <= (outerRadius + 3)) &&
                    (this.angleDelta <= pointerAngleSlop + 3 || this.reverseAngleDelta <= pointerAngleSlop + 3)) {
                // Re-snaps the pointer's minutes and time to its current angle before the drag
                // starts.
                pointer.setAngle(pointer.rawAngle);
                crossedZero = true;
                selectedPointer = pointer;
                return selectedPointer;
            }
            if (touchAngleFromStart > sweepAngle) {
                pointerDragging = false;
            } else if ((touchDistance < innerRadius) || (touchDistance > outerRadius)) {
                pointerDragging = false;
                return null;
            } else {
                pointer = null;
            }
        }
        return pointer;
    }

    /**
     * Reads the current time from DoorInfoPagerAdapter.currentTimeUtc8 as yyyy-MM-dd HH:mm:ss to
     * get the weekday; the switch has only a default branch, so every day runs the same steps.
     */
    public void recalculateAll2() {
        Log.i(logTag, "recalculateAll()");

        String srcTime = DoorInfoPagerAdapter.currentTimeUtc8();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        try {
            // If parsing fails, date keeps the device's current time.
            date = sdf.parse(srcTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            default:
                // Each step needs the previous one: sweep, slot angles, relative angles, bounds
                // from the radii, track and pointer paths, and then positions read off those
                // paths; reordering them would use stale values.
                computeSweepAngle();
                updatePointerAngles();
                updateRelativeAngles();
                updateCircleBounds();
                buildArcPath();
                updatePointerCoordinates();
        }
    }

    /**
     * selectedRangePair and currentRangePair keep their old values here; drawEditRanges checks
     * that currentRangePair is still in rangePairs before reusing it.
     */
    public void clearRangePairs() {
        // removeAll with the list itself empties it.
        rangePairs.removeAll(rangePairs);
        pointers.removeAll(pointers);
        rangeLabel = "";
    }

    /**
     * Sizes the view and sets the arc radii, then recalculates. Each radius is half the spec size
     * less the stroke, the pointer radius, one and a half ring widths and a margin of (density +
     * 0.25) × 50 / density. At density 2, width 1080, height 1400, stroke 12, pointer 20 and ring
     * 4, this gives 540 − 12 − 20 − 6 − 56.25 = 445.75 across and 605.75 down.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get view sizes
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        if (keepSquare) {
            int min = Math.min(width, height);
            setMeasuredDimension(min, min);
        } else {
            setMeasuredDimension(width, height);
        }

        // This local value shadows the density field; dividing by the field afterwards leaves 50 ×
        // (density + 0.25) / density pixels.
        float density = getResources().getDisplayMetrics().density + 0.25f;
        // set radius of the arc;
        this.verticalRadius = ((height / 2.0f) - strokeWidth - pointerRadius - (pointerStrokeWidth * 1.5f) - (1f / this.density * (density * 50f)));
        this.horizontalRadius = ((width / 2.0f) - strokeWidth - pointerRadius - (pointerStrokeWidth * 1.5f) - (1f / this.density * (density * 50f)));

        // constrain to maxWidth/height if needed.
        if (this.clampToBounds) {
            // Replaces a radius when the inset less stroke, pointer and ring is smaller; the
            // replacement subtracts one and a half ring widths.
            if (this.maxHeightInset - strokeWidth - pointerRadius - pointerStrokeWidth < this.verticalRadius) {
                this.verticalRadius = this.maxHeightInset - strokeWidth - pointerRadius - (pointerStrokeWidth * 1.5f);
            }
            if (this.maxWidthInset - strokeWidth - pointerRadius - pointerStrokeWidth < this.horizontalRadius) {
                this.horizontalRadius = this.maxWidthInset - strokeWidth - pointerRadius - (pointerStrokeWidth * 1.5f);
            }
        }

        // Square views use the smaller radius for both and pull it in by another 60 pixels, so the
        // example above ends at 445.75 − 60 = 385.75.
        if (keepSquare) {
            horizontalRadius = verticalRadius = Math.min(verticalRadius, horizontalRadius);
            horizontalRadius -= 60;
            verticalRadius -= 60;
        }

        recalculateAll2();
    }

    /**
     * Expects the Bundle written by onSaveInstanceState; restores the scalar settings, then
     * rebuilds the paints and geometry from them.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("PARENT");
        super.onRestoreInstanceState(superState);

        max = bundle.getInt("MAX");
        progress = bundle.getInt("PROGRESS");
        circleColor = bundle.getInt("mCircleColor");
        circleProgressColor = bundle.getInt("mCircleProgressColor");
        pointerColor = bundle.getInt("mPointerColor");
        pointerHaloColor = bundle.getInt("mPointerHaloColor");
        pointerHaloColorOnTouch = bundle.getInt("mPointerHaloColorOnTouch");
        pointerAlpha = bundle.getInt("mPointerAlpha");
        pointerAlphaOnTouch = bundle.getInt("mPointerAlphaOnTouch");
        lockEnabled = bundle.getBoolean("lockEnabled");
        touchEnabled = bundle.getBoolean("isTouchEnabled");
        initPaints();
        recalculateAll2();
    }

    /**
     * Saves colours, alphas, max, progress and the two flags under the keys onRestoreInstanceState
     * reads back; range pairs and pointers are not written.
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Bundle state = new Bundle();
        state.putParcelable("PARENT", superState);
        state.putInt("MAX", max);
        state.putInt("PROGRESS", progress);
        state.putInt("mCircleColor", circleColor);
        state.putInt("mCircleProgressColor", circleProgressColor);
        state.putInt("mPointerColor", pointerColor);
        state.putInt("mPointerHaloColor", pointerHaloColor);
        state.putInt("mPointerHaloColorOnTouch", pointerHaloColorOnTouch);
        state.putInt("mPointerAlpha", pointerAlpha);
        state.putInt("mPointerAlphaOnTouch", pointerAlphaOnTouch);
        state.putBoolean("lockEnabled", lockEnabled);
        state.putBoolean("isTouchEnabled", touchEnabled);
        return state;
    }

    /**
     * Each event first updates the touch geometry and may pick the range under the finger,
     * whatever the mode; only an admin in edit mode goes on to drag pointers and to merge ranges
     * on release. The method returns true unless a move or an up arrives while no drag is in
     * progress.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // deltaX and deltaY are relative to the center of the view
        float deltaX = event.getX() - (getWidth() / 2);
        float deltaY = event.getY() - (getHeight() / 2);


        // circleBounds is centred on the origin, so this is the plain distance from the view
        // centre.
        this.touchDistance =
                (float) Math.sqrt(Math.pow((circleBounds.centerX() - deltaX), 2)
                        + Math.pow((circleBounds.centerY() - deltaY), 2));
        // With y growing downward, atan2 gives degrees clockwise from the positive x axis, the
        // same convention as canvas arcs, wrapped into 0 to 360.
        this.touchAngleDegrees = (float) (Math.atan2(deltaY, deltaX) / Math.PI * 180) % 360;

        this.touchAngleDegrees = (this.touchAngleDegrees < 0) ? this.touchAngleDegrees + 360 : this.touchAngleDegrees;
        // The touch ring half-width is half of 48dp, or half the stroke when the stroke is wider;
        // at density 2 with a 12 pixel stroke that is 48, so a radius of 385.75 accepts distances
        // from 337.75 to 433.75.
        float touchSlop = (48.0f * density);
        float touchBuffer = (strokeWidth < touchSlop) ? (touchSlop / 2.0f) : (strokeWidth / 2.0f);
        this.outerTouchRadius = Math.max(verticalRadius, horizontalRadius) + touchBuffer;
        this.innerTouchRadius = Math.min(verticalRadius, horizontalRadius) - touchBuffer;

        // With startAngle 270, a touch at the top gives 0 from the start and one at the right
        // gives 90.
        this.touchAngleFromStart = this.touchAngleDegrees - startAngle;
        this.touchAngleFromStart = (this.touchAngleFromStart < 0) ? this.touchAngleFromStart + 360 : this.touchAngleFromStart;
        this.reverseTouchAngle = 360 - this.touchAngleFromStart;
        this.touchAngleFromEnd = this.touchAngleDegrees - endAngle;
        this.touchAngleFromEnd = (this.touchAngleFromEnd < 0) ? this.touchAngleFromEnd + 360 : this.touchAngleFromEnd;
        this.reverseEndAngle = 360 - this.touchAngleFromEnd;
        Log.i(logTag, this.touchAngleFromStart + " " + this.reverseEndAngle);
        this.touchAngle = touchAngleFromStart;
        this.touchRadius = touchDistance;
        float distance;
        float start;
        float end;
        float startTime;
        float endTime;
        boolean overlap = false;
        // Finds the first range whose span, from its smaller to its larger relative angle, holds
        // the touch at half to one and a half times the vertical radius from the centre.
        for (RangePair p : rangePairs) {
            distance = verticalRadius;
            start = Integer.MAX_VALUE;
            end = Integer.MIN_VALUE;
            startTime = Integer.MAX_VALUE;
            endTime = Integer.MIN_VALUE;
            for (Pointer pointer : p.getPointers()) {
                start = Math.min(pointer.getRelativeAngle(), start);
                end = Math.max(pointer.getRelativeAngle(), end);
                startTime = Math.min(pointer.getMinutes(), startTime);
                endTime = Math.max(pointer.getMinutes(), endTime);
            }
            if (this.touchAngle >= start && this.touchAngle <= end) {
                if (touchDistance >= distance * 0.5 && touchDistance <= distance * 1.5) {
                    Log.i("Result", "Start: " + start + "   End: " + end);
                    touchedRangePair = p;
                    // While a pointer is being dragged, the selection stays on the dragged range
                    // even if the finger passes over another.
                    if (this.selectedRangePair == null || this.pointerDragging == false) {
                        selectedRangePair = touchedRangePair;
                    }
                    // Sorting puts the earlier pointer first so the label reads start to end.
                    Collections.sort(p.getPointers());
                    currentRangePair = p;
                    Log.i("Result", "StartTime: " + p.getPointers().get(0).getTime() + "   EndTime: " + p.getPointers().get(1).getTime());
                    rangeLabel = p.getPointers().get(0).getTimeLabel() + " - " + p.getPointers().get(1).getTimeLabel();
                    // drawPhase 0 keeps drawRanges from replacing this choice on later frames.
                    drawPhase = 0;
                    invalidate();
                    break;
                }
            }
        }

        // Degrees subtended by an arc as long as the pointer radius: 20 pixels at radius 385.75
        // gives about 2.97 degrees.
        this.pointerAngleSlop = (float) ((pointerRadius * 180) / (Math.PI * Math.max(verticalRadius, horizontalRadius)));

        if (isEditMode() && isAdmin()) {
            int touchedPointerMinutes;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    Log.i(logTag, "Action Down");
                    try {
                        // When no pointer is hit, the next dereference throws and the catch skips
                        // the rest, so pointerDragging stays false and later moves and the release
                        // are ignored.
                        this.selectedPointer = findPointerAt(this.touchAngleDegrees, this.touchDistance, this.innerTouchRadius, this.outerTouchRadius, this.pointerAngleSlop);
                        this.lastTouchAngle = this.touchAngleFromStart;
                        // For non-custom pointers this paint is the shared halo paint, so every
                        // non-custom pointer's halo changes with it.
                        this.selectedPointer.pointerPaint.setAlpha(this.pointerAlphaOnTouch);
                        this.selectedPointer.pointerPaint.setColor(this.pointerHaloColorOnTouch);
                        recalculateAll2();
                        this.invalidate();
                        this.pointerDragging = true;
                        movingForward = false;
                        movingBackward = false;
                        touchedPointerMinutes = this.selectedPointer.minutes;
                    } catch (NullPointerException e) {
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    Log.i(logTag, "Action Move");
                    if (!this.pointerDragging) {
                        return false;
                    }

                    // A jump of more than 180 degrees between samples means the finger crossed the
                    // start point: going from 10 to 350 without crossedZero counts as moving
                    // backward past the start.
                    if (this.lastTouchAngle < this.touchAngleFromStart) { // moving cw
                        if (this.touchAngleFromStart - this.lastTouchAngle > 180 && !this.crossedZero) {
                            movingBackward = true;
                            movingForward = false;
                        } else {
                            this.crossedZero = true;
                        }
                    } else { // moving ccw
                        // Going from 350 to 10 with crossedZero set counts as moving forward past
                        // the end.
                        if (this.lastTouchAngle - this.touchAngleFromStart > 180 && this.crossedZero) {
                            movingForward = true;
                            movingBackward = false;
                        } else {
                            this.crossedZero = false;
                        }
                    }

                    // shifts back to forward/backward if moving against reset point
                    movingBackward = (movingBackward && crossedZero) ? false : movingBackward;
                    movingForward = (movingForward && !crossedZero) ? false : movingForward;

                    // Reverse travel not allowed if it crosses zero
                    if (movingBackward && !crossedZero && reverseTouchAngle > 90) {
                        movingBackward = false;
                    }
                    // Backward travel survives only within 90 degrees before the start, where
                    // reverseTouchAngle is at most 90, and forward travel only within 90 degrees
                    // past the end.
                    if (movingForward && crossedZero && touchAngleFromEnd > 90) {
                        movingForward = false;
                    }

                    // Forces forward travel when the finger has just left the sweep through its
                    // end on the crossed side; with the default 359.9 sweep that gap is 0.1 degree
                    // wide.
                    movingForward = (!movingForward && touchAngleFromStart > sweepAngle && crossedZero && this.lastTouchAngle < sweepAngle) ? true : movingForward;

                    // With the lock on, wrapping past either end sets progress to 0 or max and
                    // leaves the pointer where it was.
                    if (movingBackward && lockEnabled) {
                        this.progress = 0;
                        recalculateAll2();
                        invalidate();
                        if (this.selectedPointer.listener != null) {
                            this.selectedPointer.listener.onPointerMoved(this, this.selectedPointer.minutes, getPointerMinutes(this.selectedPointer), this.selectedPointer, true);
                        }
                    } else if (movingForward && lockEnabled) {
                        this.progress = this.max;
                        recalculateAll2();
                        invalidate();
                    } else if (ignoreOutsideTouch || touchDistance <= outerTouchRadius) {
                        if (!(touchAngleFromStart > sweepAngle) && pointerDragging) {
                            try {
                                touchedPointerMinutes = this.selectedPointer.getMinutes();
                                this.selectedPointer.setAngle(this.touchAngleDegrees);
                            } catch (Exception e) {}

                        }

                        recalculateAll2();
                        if (this.selectedPointer.listener != null) {
                            this.selectedPointer.listener.onPointerMoved(this, this.selectedPointer.minutes, getPointerMinutes(this.selectedPointer), this.selectedPointer, true);
                        }
                    } else {
                        // touch is outside the circle
                        break;
                    }
                    // Skipped when the touch left the ring, so the next move is compared with the
                    // last accepted angle.
                    this.lastTouchAngle = touchAngleFromStart;
                    try {
                        // getRangePair2 sorts the pair again, so the label still reads earlier -
                        // later after the dragged pointer passes its partner.
                        rangeLabel = this.selectedPointer.getRangePair2().getPointers().get(0).getTimeLabel() + " - " + this.selectedPointer.getRangePair2().getPointers().get(1).getTimeLabel();
                    } catch (NullPointerException e) {}
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    Log.i(logTag, "Action Up");
                    if (!this.pointerDragging) {
                        return false;
                    }
                    // On release, the dragged range is checked against every other range. A range
                    // shrunk to one slot is removed, overlapping ranges merge into one new range
                    // in the dragged range's arc colour, and ranges that meet end to start are
                    // trimmed so one ends a minute before the other starts.
                    this.pointerDragging = false;
                    ArrayList<RangePair> rangePairsRemove = new ArrayList<>();
                    Log.i("TouchedPointer", this.selectedPointer.minutes + "");
                    try {
                        RangePair pointerRange = this.selectedPointer.getRangePair2();
                        int min_1 = pointerRange.getPointers().get(0).minutes;
                        int min_2 = pointerRange.getPointers().get(1).minutes;
                        boolean removeCurrentRange = false;
                        Pointer startPointer = pointerRange.getPointers().get(0);
                        Pointer endPointer = pointerRange.getPointers().get(1);
                        int fillColor = this.selectedPointer.arcPaint.getColor();

                        // Both ends in the same slot give a zero-length range, which is dropped.
                        if (pointerRange.getPointers().get(0).compareTo(pointerRange.getPointers().get(1)) == 0) {
                            removeCurrentRange = true;
                            rangePairsRemove.add(pointerRange);
                        } else {
                            for (RangePair p_2 : rangePairs) {
                                if (!p_2.equals(pointerRange)) {
                                    ArrayList<Pointer> pointerList = p_2.getPointers();
                                    // Each other range is sorted too, so its index 0 is its start
                                    // in the comparisons below.
                                    Collections.sort(pointerList);
                                    // Taking A and B as the dragged range's start and end and C
                                    // and D as the other's: lying wholly after (A beyond both) or
                                    // wholly before (B before both) is no overlap.
                                    if (pointerRange.getPointers().get(0).compareTo(pointerList.get(0)) == 1 && pointerRange.getPointers().get(0).compareTo(pointerList.get(1)) == 1 || pointerRange.getPointers().get(1).compareTo(pointerList.get(0)) == -1 && pointerRange.getPointers().get(1).compareTo(pointerList.get(1)) == -1) {
                                        Log.i("OVERLAP", "No overlap!");
                                    } else if (pointerRange.getPointers().get(1).compareTo(pointerList.get(0)) == 1 && pointerRange.getPointers().get(1).compareTo(pointerList.get(1)) == -1 ||
                                            pointerRange.getPointers().get(0).compareTo(pointerList.get(1)) == -1 && pointerRange.getPointers().get(0).compareTo(pointerList.get(0)) == 1 ||
                                            pointerRange.getPointers().get(1).compareTo(pointerList.get(0)) == 1 && pointerRange.getPointers().get(1).compareTo(pointerList.get(1)) == 0 ||
                                            pointerRange.getPointers().get(0).compareTo(pointerList.get(1)) == -1 && pointerRange.getPointers().get(0).compareTo(pointerList.get(0)) == 0 ||
                                            pointerRange.getPointers().get(0).compareTo(pointerList.get(0)) == -1 && pointerRange.getPointers().get(1).compareTo(pointerList.get(1)) == 1) {
                                        // Overlap detected
                                        Log.i(logTag, "Overlap detected!");
                                        Log.i(logTag, "CheckCondition" + pointerRange.getPointers().get(1).compareTo(pointerList.get(0)));
                                        Log.i(logTag, "CheckCondition" + pointerRange.getPointers().get(0).compareTo(pointerList.get(1)));
                                        // Overlap is B strictly inside C to D, A strictly inside
                                        // it, B equal to D after C, A equal to C before D, or A to
                                        // B covering C to D. The merge takes the earlier start and
                                        // the later end, so 08:00–10:00 dragged over 09:00–12:00
                                        // gives 08:00–12:00.
                                        min_1 = Math.min(min_1, pointerList.get(0).minutes);
                                        min_2 = Math.max(min_2, pointerList.get(1).minutes);
                                        // A result of 0 or 1 means the other start is no later, so
                                        // it becomes the merged start.
                                        if (startPointer.compareTo(pointerList.get(0)) != -1) {
                                            startPointer = pointerList.get(0);
                                        }
                                        if (endPointer.compareTo(pointerList.get(1)) != 1) {
                                            endPointer = pointerList.get(1);
                                        }
                                        Log.i(logTag, "Overlap!! " + min_1 + " " + min_2);
                                        overlap = true;
                                        // The other range is removed; the dragged range joins the
                                        // removal list after the loop.
                                        rangePairsRemove.add(p_2);
                                    } else if (pointerRange.getPointers().get(1).compareTo(pointerList.get(0)) == 0 && pointerRange.getPointers().get(0).compareTo(pointerList.get(0)) == -1) {
                                        // The dragged range ends where the other starts, so its
                                        // end is set one minute earlier: 10:00 becomes 09:59 and
                                        // 10:30 becomes 10:29. Only the time string changes, and
                                        // the slot count stays.
                                        String datetime = pointerList.get(0).getTime();
                                        String values[] = datetime.split(":");
                                        // Minute 00 borrows from the hour, so 10:00 gives hour 9
                                        // and minute 59.
                                        int hour = (Integer.parseInt(values[1]) == 0) ? Integer.parseInt(values[0]) - 1 : Integer.parseInt(values[0]);
                                        int minute = (Integer.parseInt(values[1]) == 0) ? 59 : Integer.parseInt(values[1]) - 1;
                                        String newTime = String.format("%02d:%02d", hour, minute);
                                        pointerRange.getPointers().get(1).setTime(newTime);
                                    } else if (pointerRange.getPointers().get(0).compareTo(pointerList.get(1)) == 0 && pointerRange.getPointers().get(1).compareTo(pointerList.get(1)) == 1) {
                                        // Here the dragged range starts where the other ends, so
                                        // the other range's end becomes one minute before the
                                        // dragged start.
                                        String datetime = pointerRange.getPointers().get(0).getTime();
                                        String values[] = datetime.split(":");
                                        int hour = (Integer.parseInt(values[1]) == 0) ? Integer.parseInt(values[0]) - 1 : Integer.parseInt(values[0]);
                                        int minute = (Integer.parseInt(values[1]) == 0) ? 59 : Integer.parseInt(values[1]) - 1;
                                        String newTime = String.format("%02d:%02d", hour, minute);
                                        pointerList.get(1).setTime(newTime);
                                    }
                                }
                            }
                        }

                        if (overlap || removeCurrentRange) {
                            rangeLabel = "";
                            rangePairsRemove.add(pointerRange);
                        }

                        // Pairs and their pointers are removed together, so the flat pointers list
                        // stays in step with rangePairs.
                        for (RangePair p_3 : rangePairsRemove) {
                            for (Pointer pointer : p_3.getPointers()) {
                                pointers.remove(pointer);
                            }
                            rangePairs.remove(p_3);
                        }


                        // The merged range is rebuilt from the time strings, so each end is
                        // rounded to the nearest ten-minute slot again, and it becomes the shown
                        // range.
                        if (overlap && !removeCurrentRange) {
                            rangeLabel = startPointer.getTimeLabel() + " - " + endPointer.getTimeLabel();
                            RangePair rangePair = addRangePairWithColor(startPointer.getTime(), endPointer.getTime(), fillColor);
                            selectedRangePair = rangePair;
                            currentRangePair = rangePair;
                        }

                        if (this.selectedPointer.listener != null) {
                            this.selectedPointer.listener.onPointerReleased(this, this.selectedPointer);
                        }
                        Log.i("Action Up", "StartTime: " + startPointer.getTime() + "   EndTime: " + endPointer.getTime());
                        recalculateAll2();
                        invalidate();
                    } catch (NullPointerException e) {}
                    break;

                case MotionEvent.ACTION_CANCEL:
                    Log.i(logTag, "Action Cancel");
                    // A cancelled gesture only ends the drag; no merge or trim runs.
                    this.pointerDragging = false;
                    invalidate();
                    break;
            }

            // During a move, asks the parent not to intercept, so a scrolling container does not
            // take over the drag.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return true;
    }

    /**
     * Draws in two coordinate systems: hour labels in view pixels, and then, after translating to
     * the centre, the track, every range arc, the chosen range and the centred texts.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // First frame only: at density 2 the label inset is 22, so a 1080 by 1400 view gets a
        // label radius of 540 − 22 = 518.
        if(!initialized) {
            Log.i(logTag, "Init Clock called");
            viewHeight = getHeight();
            Log.i(logTag, "Height " + viewHeight);
            viewWidth  = getWidth();
            Log.i(logTag, "Weight " + viewWidth);

            labelInset = baseInset + (int) (labelPadding * 10);
            labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
            labelRadius = Math.min(viewHeight, viewWidth) / 2 - labelInset;
            hourLabelPaint = new Paint();
            initialized = true;
        }

        canvas.drawColor(0xFFEEEEEE);

        // The paint is reset on every frame, so only the text size set next applies.
        hourLabelPaint.reset();
        hourLabelPaint.setTextSize(labelTextSize);

        for (int mark : hourMarks) {
            String label = String.valueOf(mark);
            hourLabelPaint.getTextBounds(label, 0, label.length(), textBounds);

            // 15 degrees per hour, hour 6 at angle 0
            double angle = 0.2617993877991494*(mark-6);

            // Centres the text on the point at labelRadius; mark 12 has angle π/2, so it lands
            // below the centre.
            int x = (int) (Math.cos(angle) * labelRadius + (viewWidth / 2) - textBounds.width() / 2);
            int y = (int) (Math.sin(angle) * labelRadius + (viewHeight / 2) + textBounds.height() / 2);

            // Only the quarter marks are drawn, each nudged by fixed pixel offsets; use25HourClock
            // picks numerals, and otherwise AM and PM labels are used.
            if (mark == 0 || mark == 6 || mark == 12 || mark == 18) {
                float top = circleBounds.top;
                float bot = circleBounds.bottom;
                float left = circleBounds.left;
                float right = circleBounds.right;
                if (use25HourClock) {
                    if (mark == 0) {
                        x = x - 10;
                        y = y + 40;
                        canvas.drawText("0", x, y, hourLabelPaint);
                    } else if (mark == 6) {
                        x = x - 75;
                        canvas.drawText("6", x, y, hourLabelPaint);
                    } else if (mark == 12) {
                        x = x - 10;
                        y = y - 40;
                        canvas.drawText("12", x, y, hourLabelPaint);
                    } else if (mark == 18) {
                        x = x + 45;
                        canvas.drawText("18", x, y, hourLabelPaint);
                    }
                } else {
                    if (mark == 0) {
                        x = x - 40;
                        y = y + 40;
                        canvas.drawText("12AM", x, y, hourLabelPaint);
                    } else if (mark == 6) {
                        x = x - 95;
                        canvas.drawText("6AM", x, y, hourLabelPaint);
                    } else if (mark == 12) {
                        x = x - 30;
                        y = y - 40;
                        canvas.drawText("12PM", x, y, hourLabelPaint);
                    } else if (mark == 18) {
                        x = x + 20;
                        canvas.drawText("6PM", x, y, hourLabelPaint);
                    }
                }
            }
        }

        // Draw the arcs
        canvas.translate(getWidth() / 2, getHeight() / 2);

        canvas.drawPath(this.arcPath, circlePaint);
        canvas.drawPath(this.arcPath, circleFillPaint);

        // Every range is drawn in its own paint first, and the chosen range is then drawn over it
        // in the highlight colour.
        drawRangeArcs(canvas);

        if (this.isEditMode() && this.isAdmin()) {
            drawEditRanges(canvas);
        } else {
            drawRanges(canvas);
        }
        // The title sits above the centre and the range label below it, each offset by five times
        // a third of the line height less the descent.
        float halfLineSpacing = (textPaint.descent() - textPaint.ascent()) / 3 - textPaint.descent();
        float spacing = halfLineSpacing * 5;
        if (isHoliday()) {
            canvas.drawText(title, circleBounds.centerX(), circleBounds.centerY() - spacing, highlightTextPaint);
        } else {
            canvas.drawText(title, circleBounds.centerX(), circleBounds.centerY() - spacing, textPaint);
        }
        canvas.drawText(rangeLabel, circleBounds.centerX(), circleBounds.centerY() + spacing, textPaint);
    }

    /**
     * Draws only the selected range in a fixed highlight colour, with a halo around each pointer
     * and a ring while dragging. The weekday switch has only a default branch, so every day draws
     * the same way.
     */
    public void drawEditRanges(Canvas canvas) {
        ListIterator<RangePair> rpListIterator = rangePairs.listIterator();
        Calendar cal = Calendar.getInstance();
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        switch (dayOfWeek) {
            default: {
                while (rpListIterator.hasNext()) {
                    RangePair p = rpListIterator.next();
                    // With nothing selected, this uses the range last shown when it belongs to
                    // this view, and the earliest range otherwise.
                    if (this.selectedRangePair == null) {
                        if (rangePairs.contains(currentRangePair)) {
                            this.selectedRangePair = currentRangePair;
                            rangeLabel = selectedRangePair.getPointers().get(0).getTimeLabel() + " - " + selectedRangePair.getPointers().get(1).getTimeLabel();
                        } else {
                            selectEarliestRange(rangePairs);
                        }
                    }
                    if (!p.equals(this.selectedRangePair)) {
                        continue;
                    }
                    currentRangePair = this.selectedRangePair;
                    ArrayList<Pointer> pl = p.getPointers();
                    ListIterator<Pointer> pli = pl.listIterator();
                    while (pli.hasNext()) {
                        Pointer pointer = pli.next();
                        Paint arcPaint = new Paint();
                        arcPaint.setColor(Color.rgb(20, 180, 203));
                        arcPaint.setAntiAlias(true);
                        arcPaint.setDither(true);
                        arcPaint.setStrokeWidth(this.strokeWidth * 1.5f);
                        arcPaint.setStyle(Paint.Style.STROKE);
                        arcPaint.setStrokeJoin(Paint.Join.ROUND);
                        arcPaint.setStrokeCap(Paint.Cap.ROUND);
                        // Pointers are taken two at a time, so each pass draws the arc from one
                        // pointer to its partner; -90 puts relative angle 0 at the top, where the
                        // default startAngle of 270 lies.
                        float arcSweep = (pli.next().relativeAngle - pointer.relativeAngle);
                        canvas.drawArc(this.circleBounds, -90 + pointer.relativeAngle, arcSweep, false, arcPaint);
                    }
                    ArrayList<Pointer> pl2 = p.getPointers();
                    ListIterator<Pointer> pli2 = pl2.listIterator();
                    while (pli2.hasNext()) {
                        Pointer pointer = pli2.next();
                        Paint pointerPaint = new Paint();
                        pointerPaint.setAntiAlias(true);
                        pointerPaint.setDither(true);
                        pointerPaint.setStyle(Paint.Style.FILL);
                        pointerPaint.setColor(Color.rgb(20, 180, 203));
                        pointerPaint.setStrokeWidth(this.pointerRadius);

                        Paint pointerHaloPaint = new Paint();
                        pointerHaloPaint.set(pointerPaint);
                        pointerHaloPaint.setColor(Color.rgb(20, 180, 203));
                        pointerHaloPaint.setAlpha(this.pointerAlpha);
                        pointerHaloPaint.setStrokeWidth(this.pointerRadius + this.pointerHaloWidth);
                        canvas.drawCircle(pointer.position[0], pointer.position[1], this.pointerRadius + this.pointerHaloWidth, pointerHaloPaint);
                        canvas.drawCircle(pointer.position[0], pointer.position[1], this.pointerRadius, pointerPaint);
                        if (this.pointerDragging) {
                            Paint pointerRingPaint = new Paint();
                            pointerRingPaint.set(pointerPaint);
                            pointerRingPaint.setStrokeWidth(this.pointerStrokeWidth);
                            pointerRingPaint.setStyle(Paint.Style.STROKE);
                            canvas.drawCircle(pointer.position[0], pointer.position[1], this.pointerRadius + this.pointerHaloWidth + (this.pointerStrokeWidth / 2.0f), pointerRingPaint);
                        }
                    }
                }
            }
        }

    }

    /**
     * Outside edit mode, chooses a range according to drawPhase and draws only that one with its
     * pointers, plus rings while dragging.
     */
    public void drawRanges(Canvas canvas) {
        ListIterator<RangePair> rpListIterator = rangePairs.listIterator();

        if (drawPhase == 1) {
            ArrayList<RangePair> rangePairList = rangePairs;
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
            String alertTime = DoorInfoPagerAdapter.currentTimeUtc8();
            // Characters 11 to 13 and 14 to 16 of the yyyy-MM-dd HH:mm:ss text are the hour and
            // the minute.
            alertTime = alertTime.substring(11, 13) + ":" + alertTime.substring(14, 16);
            Date currentTime = new Date();
            try {
                currentTime = sdf2.parse(alertTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Cap of 50,000,000 milliseconds, about 13.9 hours; a range that starts further ahead
            // is not picked as the next one.
            long closestRangeTime = 50000000;
            for (int i = 0; i < rangePairList.size(); i++) {
                RangePair rp = rangePairList.get(i);
                String start = rp.getPointers().get(0).getTime();
                String end = rp.getPointers().get(1).getTime();
                Date startTime = null;
                Date endTime = null;
                try {
                    startTime = sdf2.parse(start);
                    endTime = sdf2.parse(end);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A range running now wins at once; otherwise the one starting soonest after now
                // is kept. All times are parsed with HH:mm onto one day, so a range that has
                // already ended is never picked here.
                if (startTime.compareTo(currentTime) < 0 && endTime.compareTo(currentTime) > 0 ) {
                    this.selectedRangePair = rp;
                    rangeLabel = selectedRangePair.getPointers().get(0).getTimeLabel() + " - " + selectedRangePair.getPointers().get(1).getTimeLabel();
                    break;
                } else if ((startTime.getTime() - currentTime.getTime()) > 0 && startTime.getTime() - currentTime.getTime() < closestRangeTime) {
                    closestRangeTime = startTime.getTime() - currentTime.getTime();
                    this.selectedRangePair = rp;
                    rangeLabel = selectedRangePair.getPointers().get(0).getTimeLabel() + " - " + selectedRangePair.getPointers().get(1).getTimeLabel();
                }
            }
            // When neither the loop nor an earlier step set a label, the earliest range is used.
            if (rangeLabel.equals("")) {
                selectEarliestRange(rangePairList);
            }
            drawPhase += 1;
        } else if (drawPhase == 0) {
            // Do nothing
        } else {
            // Any phase other than 0 and 1 picks the earliest range again on every frame.
            selectEarliestRange(rangePairs);
        }

        while (rpListIterator.hasNext()) {
            RangePair p = rpListIterator.next();

            if (!p.equals(this.selectedRangePair)) {
                continue;
            }

            ListIterator<Pointer> listIterator = p.getPointers().listIterator();
            currentRangePair = this.selectedRangePair;
            while (listIterator.hasNext()) {
                Pointer pointer = listIterator.next();
                Paint arcPaint = new Paint();
                arcPaint.setColor(Color.rgb(20, 180, 203));
                arcPaint.setAntiAlias(true);
                arcPaint.setDither(true);
                arcPaint.setStrokeWidth(this.strokeWidth * 1.5f);
                arcPaint.setStyle(Paint.Style.STROKE);
                arcPaint.setStrokeJoin(Paint.Join.ROUND);
                arcPaint.setStrokeCap(Paint.Cap.ROUND);
                // Pointers are taken two at a time, so each pass draws one arc from a pointer to
                // its partner.
                Pointer pointer_2 = listIterator.next();
                float arcSweep = (pointer_2.relativeAngle - pointer.relativeAngle);
                canvas.drawArc(this.circleBounds, -90 + pointer.relativeAngle, arcSweep, false, arcPaint);
            }

            ListIterator<Pointer> listIterator_2 = p.getPointers().listIterator();
            while (listIterator_2.hasNext()) {
                Pointer pointer = listIterator_2.next();
                Paint pointerPaint = new Paint();
                pointerPaint.setAntiAlias(true);
                pointerPaint.setDither(true);
                pointerPaint.setStyle(Paint.Style.FILL);
                pointerPaint.setColor(Color.rgb(20, 180, 203));
                pointerPaint.setStrokeWidth(this.pointerRadius);
                canvas.drawCircle(pointer.position[0], pointer.position[1], this.pointerRadius, pointerPaint);
                if (this.pointerDragging) {
                    // The ring uses the pointer's own stroke paint, while the fill uses the fixed
                    // highlight colour.
                    canvas.drawCircle(pointer.position[0], pointer.position[1], this.pointerRadius + this.pointerHaloWidth + (this.pointerStrokeWidth / 2.0f), pointer.strokePaint);
                }
            }
        }
    }

    /**
     * Draws every range's arc in its first pointer's arc paint, starting at the first pointer's
     * angle and sweeping the difference to the second. With max 144 and sweep 359.9, 08:00 to
     * 17:00 are slots 48 and 102, about 120 and 255 degrees, so the arc starts at 30 and sweeps
     * 135.
     */
    public void drawRangeArcs(Canvas canvas) {
        ListIterator<RangePair> rpListIterator = rangePairs.listIterator();
        while (rpListIterator.hasNext()) {
            RangePair p = rpListIterator.next();
            ArrayList<Pointer> pl = p.getPointers();
            ListIterator<Pointer> pli = pl.listIterator();
            while (pli.hasNext()) {
                try {
                    Pointer pointer = pli.next();
                    Paint arcPaint = pointer.arcPaint;
                    Pointer pointer_2 = pli.next();
                    float arcSweep = (pointer_2.relativeAngle - pointer.relativeAngle);
                    canvas.drawArc(this.circleBounds, -90 + pointer.relativeAngle, arcSweep, false, arcPaint);
                } catch (NullPointerException e) {
                }
            }
        }
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public void setCircleColor(int c) {
        this.circleColor = c;
        circlePaint.setColor(circleColor);
        invalidate();
    }

    public void setCircleFillColor(int c) {
        this.circleFillColor = c;
        circleFillPaint.setColor(circleFillColor);
        invalidate();
    }

    public void setCircleProgressColor(int c) {
        this.circleProgressColor = c;
        progressPaint.setColor(circleProgressColor);
        invalidate();
    }

    /**
     * Only an admin can switch modes; the selection is cleared so the next frame picks the range
     * again.
     */
    public void setEditMode(boolean enabled) {
        if (enabled == this.isEditMode()) {
            return;
        }
        if (this.isAdmin()) {
            this.selectedRangePair = null;
            this.editMode = enabled;
            invalidate();
        }
    }

    public void setIs25Hour(boolean is25Hour) {
        this.use25HourClock = is25Hour;
    }

    public void setIsTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    public void setLockEnabled(boolean lockEnabled) {
        this.lockEnabled = lockEnabled;
    }

    /**
     * Ignores values below 1. Progress resets to 0 once it is no longer below max, and the
     * geometry is recalculated because slot angles scale with max.
     */
    public void setMax(int max) {
        if (max > 0) {
            if (max <= this.progress) {
                this.progress = 0;
            }
            this.max = max;
            recalculateAll2();
            invalidate();
        }
    }

    /**
     * Only the shared halo paint takes the new alpha here; custom pointers pick it up at their
     * next buildPaths.
     */
    public void setPointerAlpha(int alpha) {
        if (alpha >= 0 && alpha <= 255) {
            this.pointerAlpha = alpha;
            pointerHaloPaint.setAlpha(this.pointerAlpha);
            invalidate();
        }
    }

    /**
     * ACTION_DOWN applies this alpha to the touched pointer; values outside 0 to 255 are ignored.
     */
    public void setPointerAlphaOnTouch(int pointerAlphaOnTouch) {
        if (pointerAlphaOnTouch >= 0 && pointerAlphaOnTouch <= 255) {
            this.pointerAlphaOnTouch = pointerAlphaOnTouch;
        }
    }

    /**
     * Changes the shared fill paint, so only pointers without their own colour are affected.
     */
    public void setPointerColor(int c) {
        this.pointerColor = c;
        this.pointerPaint.setColor(pointerColor);
        invalidate();
    }

    public void setPointerHaloColor(int c) {
        this.pointerHaloColor = c;
        this.pointerHaloPaint.setColor(pointerHaloColor);
        invalidate();
    }

    public CircularSeekBar(Context context) {
        super(context);
        init(null, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Paints depend on the sizes and colours read from the attributes, so readAttributes runs
     * first, and the TypedArray is recycled once it has been read.
     */
    public void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.CircularSeekBar, defStyle, 0);
        readAttributes(attr);
        attr.recycle();

        initPaints();
    }

    /**
     * The title is drawn above the centre; getDayOfWeek returns the stored day.
     */
    public void setTitleAndDayOfWeek(String title, int dayOfWeek) {
        this.title = title;
        this.dayOfWeek = dayOfWeek;
    }

    // Indices below refer to the attributes of R.styleable.CircularSeekBar
    public void readAttributes(TypedArray a) {
        // Default sizes are in dp: insets 30, pointer radius 10, halo 6, ring 2 and track stroke
        // 6.
        maxWidthInset = a.getDimension(4, 30f * density);
        maxHeightInset = a.getDimension(5, 30f * density);

        pointerRadius = a.getDimension(17, 10f * density);
        pointerHaloWidth = a.getDimension(16, 6f * density);
        pointerStrokeWidth = a.getDimension(13, 2f * density);
        strokeWidth = a.getDimension(3, 6f * density);
        pointerColor = a.getColor(12, POINTER_COLOR);
        pointerHaloColor = a.getColor(14, POINTER_HALO_COLOR);
        pointerHaloColorOnTouch = a.getColor(15, POINTER_HALO_COLOR_ON_TOUCH);

        circleColor = a.getColor(0, CIRCLE_COLOR);
        circleProgressColor = a.getColor(2, PROGRESS_COLOR);
        circleFillColor = a.getColor(1, Color.TRANSPARENT);

        // Halo alpha starts as the halo colour's own alpha, which is 135 for the default colour.
        pointerAlpha = Color.alpha(pointerHaloColor);
        pointerAlphaOnTouch = a.getInt(11, 100);
        if (pointerAlphaOnTouch > 255 || pointerAlphaOnTouch < 0) {
            pointerAlphaOnTouch = 100;
        }

        // 144 slots cover a day in ten-minute steps.
        max = a.getInt(9, 144);
        progress = a.getInt(18, 0);

        clampToBounds = a.getBoolean(20, false);
        keepSquare = a.getBoolean(8, true);
        ignoreOutsideTouch = a.getBoolean(10, false);
        lockEnabled = a.getBoolean(7, true);

        startAngle = a.getFloat(19, 270f);
        // Brings any input into 0 to 360, negatives included: -90 becomes 270 and 450 becomes 90.
        startAngle = ((startAngle % 360) + 360) % 360;
        endAngle = a.getFloat(6, 270f);
        endAngle = ((endAngle % 360) + 360) % 360;
        // Equal start and end would give a zero sweep, so the end moves back 0.1 degree, which
        // makes the sweep 359.9.
        endAngle = (startAngle == endAngle) ? endAngle - 0.1f : endAngle;
    }

    /**
     * Uses the radii from onMeasure; because the oval is centred on the origin, drawing with it
     * needs the canvas translated to the view centre.
     */
    public void updateCircleBounds() {
        // circleBounds is the oval used to draw the circular arc.
        this.circleBounds.set(-horizontalRadius, -verticalRadius, horizontalRadius, verticalRadius);
    }

}
