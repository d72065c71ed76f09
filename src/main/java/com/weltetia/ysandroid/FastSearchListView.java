/*
 * Draws a translucent section-index strip along the right edge of a list and lets a touch on it
 * jump the list to a section. setAdapter takes the sections from a SectionIndexer adapter.
 * dispatchDraw then paints the strip and, while a section is picked, a large letter in a dark
 * circle near the centre. drawGrid stores the strip's left edge and row height, and onTouchEvent
 * and SelectItem map a touch to a section from those stored values, so hit testing follows the
 * last drawn layout. Once the finger lifts, a delayed handler message hides the letter and
 * redraws.
 */
package com.weltetia.ysandroid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.weltetia.ysandroid.application.GlobalSettings;
import com.weltetia.ysandroid.application.local_database.IndexData;

public class FastSearchListView extends ListView {
    private final Context ctx;
    private       float   sx;
    /**
     * Static, so every instance shares the value last computed by any constructor: 12 sp converted
     * to pixels.
     */
    private static int    indWidth;
    private       String  section;
    private       int     indexSize;
    /**
     * Null until an adapter that is a SectionIndexer is set; while it is null or empty, no strip
     * is drawn and every touch goes to the list.
     */
    private IndexData[] sections;
    private       boolean               showLetter  = true;
    private       FastSearchListView lastUsedView = null;
    private final int                   CIRCLE_TEXT_SIZE = 12;
    private boolean lockTouch = false;

    public FastSearchListView(final Context context) {
        super(context);
        ctx = context;
        indWidth = GlobalSettings.ysApp.getPixelsFromSp(context, CIRCLE_TEXT_SIZE);
    }

    public FastSearchListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
        indWidth = GlobalSettings.ysApp.getPixelsFromSp(context, CIRCLE_TEXT_SIZE);
    }

    public FastSearchListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        ctx = context;
        indWidth = GlobalSettings.ysApp.getPixelsFromSp(context, CIRCLE_TEXT_SIZE);
    }

    @Override
    protected void dispatchDraw(final Canvas cns) {
        super.dispatchDraw(cns);

        // Drawn after super.dispatchDraw, so the strip and letter lie on top of the list rows.
        if (sections != null && sections.length > 0) {
            drawGrid(cns);
        }
    }

    private void drawGrid(final Canvas canvas) {
        final float stripWidth = GlobalSettings.ysApp.getPixelsFromDP(20);
        // The strip is 20 dp wide and sx is its left edge; onTouchEvent treats a down at x >= sx
        // as a strip touch.
        sx = this.getWidth() - stripWidth;

        Paint p1 = new Paint();
        p1.setColor(Color.WHITE);
        p1.setAlpha(100);
        canvas.drawRect(sx, getPaddingTop(), sx + stripWidth, this.getHeight() - getPaddingBottom(), p1);

        // Integer division: with 610 px between the paddings and 20 sections, each row is 30 px
        // and the 10 px left over stay empty below the last label.
        indexSize = ((this.getHeight() - getPaddingTop() - getPaddingBottom()) / sections.length);

        final Paint p2 = new Paint();
        p2.setColor(Color.BLACK);
        p2.setTextSize(GlobalSettings.ysApp.getPixelsFromSp(ctx,CIRCLE_TEXT_SIZE));

        for (int i = 0; i < sections.length; i++) {
            final String   ts = sections[i].getName().toUpperCase();
            final float tsw;
            tsw = p2.getTextSize() / 2;
            // Each label sits at its row's middle, paddingTop + indexSize*i + indexSize/2; with
            // indexSize 30 and i 2 that is paddingTop + 75, indented by half the text size.
            canvas.drawText(ts, (float) sx + tsw, (float) getPaddingTop()

                    + (indexSize * i) + (indexSize * (i + 1) - indexSize * i) / 2, p2);

        }

        // showLetter and section are set by SelectItem; the handler clears showLetter about a
        // second after the finger lifts, which hides the letter.
        if (showLetter & section != null && !section.equals("")) {
            final Paint paint = new Paint();
            paint.setColor(Color.rgb(54, 69, 79));
            canvas.drawCircle(this.getWidth() / 2 + indWidth / 2, this.getHeight() / 2 - (indWidth / 2),
                    GlobalSettings.ysApp.getPixelsFromDP(30), paint);
            paint.setAlpha(0);
            paint.setColor(Color.WHITE);
            paint.setTextSize((float) indWidth * 2);
            canvas.drawText(section.toUpperCase(), this.getWidth() / 2, this.getHeight() / 2, paint);
        }
    }

    @Override
    public void setAdapter(final ListAdapter al) {
        super.setAdapter(al);
        // The cast needs getSections to return an IndexData array; an adapter that is no
        // SectionIndexer leaves sections as it was.
        if (al instanceof SectionIndexer) {
            sections = (IndexData[]) (((SectionIndexer) al).getSections());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent me) {
        final float pos = me.getX();

        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down left of the strip, or with no strip drawn, goes to normal list handling. A down on the strip locks
                // the whole gesture to the strip, so later moves and the up do not scroll the
                // list.
                if (sections == null || sections.length == 0 || indexSize == 0 || pos < sx) {
                    lockTouch = false;
                    return super.onTouchEvent(me);
                }
                lockTouch = true;
                SelectItem(me.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (!lockTouch) return super.onTouchEvent(me);
                // The handler redraws this view once it has cleared the letter.
                lastUsedView = this;
                // hide the section letter after a second
                new ListHandler().sendEmptyMessageDelayed(0, 1000);
                lockTouch = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!lockTouch) return super.onTouchEvent(me);
                SelectItem(me.getY());
                return false;
            default:
                return false;
        }
    }

    private void SelectItem(final float sy) {
        // The raw y is divided by the row height: with indexSize 30, y 95 gives 3, the fourth
        // section; an index outside the rows is dropped by the range check.
        final int pos = (int) Math.floor(sy / indexSize);

        if (pos >= 0 && sections != null && pos < sections.length) {
            showLetter = true;
            section     = sections[pos].getName();

            // The list scrolls so that the section's offset becomes the selected row.
            if (pos >= 0 & pos < sections.length) setSelection(sections[pos].getOffset());

        }
    }

    @SuppressLint("HandlerLeak")
    private class ListHandler extends Handler {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            // showLetter is the field of the view that created this handler; invalidate makes
            // dispatchDraw run again and skip the letter.
            showLetter = false;

            if (lastUsedView != null) lastUsedView.invalidate();
        }
    }
}
