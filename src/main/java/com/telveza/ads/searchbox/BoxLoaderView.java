/*
 * Draws an animated loader: a first-colour rectangle fills the whole canvas, and a second-colour
 * box crawls around just inside its border. Each onDraw builds both boxes from the canvas size if
 * they are missing, moves the inner box one step through a four-phase cycle, clamps it to the
 * border inset, draws both, and posts a task that invalidates the view. That posted task keeps
 * drawing going on its own. A phase change stretches the next delay from 2 to 40 ms, so the box
 * pauses briefly at each turn.
 */
package com.telveza.ads.searchbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class BoxLoaderView extends View{

    private static final int BOX_WIDTH = 10;
    private static final int BORDER_WIDTH = 20;

    private static final int BLUE = 0xFF0000FF;
    private static final int YELLOW = 0xFFFFFF00;


    /**
     * Milliseconds between ordinary frames; onDraw uses 40 ms instead right after a phase change.
     */
    private static final int MIN_DELAY = 2;

    /**
     * Created in init with the no-argument constructor, so it binds to the looper of the thread
     * that builds the view, and redrawTask runs there.
     */
    private Handler handler;


    /**
     * onDraw posts this task, invalidate() schedules the next onDraw, and that onDraw posts it
     * again, which forms the animation loop.
     */
    private Runnable redrawTask = new Runnable() {
        @Override
        public void run() {
            BoxLoaderView.this.invalidate();

        }
    };
    private LoaderBox backgroundBox;
    private LoaderBox movingBox;

    private int firstColor;
    private int secondColor;
    private int border;
    private int speed;

    public BoxLoaderView(Context context) {
        super(context);
        init(context, null);
    }

    public BoxLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);

    }

    private void init(Context context, AttributeSet attrs) {
        handler = new Handler();
        firstColor = BLUE;
        secondColor = YELLOW;
        border = BORDER_WIDTH;
        // Pixels that one advance step moves an edge, taken from BOX_WIDTH.
        speed = BOX_WIDTH;


    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built once from the first canvas size and kept afterwards, so a later size change leaves
        // its bounds as they were.
        if (backgroundBox == null){
            backgroundBox = new LoaderBox(0, 0, canvas.getWidth(), canvas.getHeight(), firstColor, 10);
            backgroundBox.getPaint().setStrokeWidth(border);
        }
        canvas.drawRect(backgroundBox.getLeft(), backgroundBox.getTop(), backgroundBox.getRight(), backgroundBox.getBottom(), backgroundBox.getPaint());

        if (movingBox == null){
            // Starts as the top-left quarter inset by the border: a 400x300 canvas with border 20
            // gives (20, 20, 180, 130).
            movingBox = new LoaderBox(border, border, canvas.getWidth() / 2 - border, canvas.getHeight() / 2 - border, secondColor, 10);
            movingBox.setStepX(speed);
            movingBox.setStepY(speed);
        }

        // True only on the frame where the phase changes. With the example above, phase 0 takes
        // right from 180 to 380 in 20 steps, then left from 20 to 210 in 19 steps, and returns
        // true when left passes 200.
        boolean sizeChanged = movingBox.advance(canvas, border);

        // Needed because the step need not divide the distance evenly: with width 405, right goes
        // 370, 380, 390, then is set back to 385.
        clampToBounds(canvas, movingBox);

        canvas.drawRect(movingBox.getLeft(), movingBox.getTop(), movingBox.getRight(), movingBox.getBottom(), movingBox.getPaint());
        handler.postDelayed(redrawTask, sizeChanged ? 40 : MIN_DELAY);
    }

    private void clampToBounds(Canvas canvas, LoaderBox loaderBox) {
        if (loaderBox.getLeft() < border) loaderBox.getRect().left = border;
        if (loaderBox.getTop() < border) loaderBox.getRect().top = border;
        if (loaderBox.getRight() > canvas.getWidth() - border) loaderBox.getRect().right = canvas.getWidth() - border;
        if (loaderBox.getBottom() > canvas.getHeight() - border) loaderBox.getRect().bottom = canvas.getHeight() - border;
    }

    /**
     * Holds a rectangle with its paint and per-axis step sizes; phase (0 to 3) selects which edges
     * advance moves next.
     */
    private static class LoaderBox{
        private Rect rect;
        private int color;
        private int size;
        private Paint paint;
        private int stepX;
        private int stepY;
        private int phase;


        public LoaderBox(int left, int top, int right, int bottom, int color, int size){
            this.rect = new Rect(left, top, right, bottom);
            this.color = color;
            this.size = size;
            this.paint = new Paint();
            this.paint.setColor(color);
            stepX = 0;
            stepY = 0;
            phase = 0;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public void setStepX(int stepX) {
            this.stepX = stepX;
        }

        public void setStepY(int stepY) {
            this.stepY = stepY;
        }

        public void setBounds(int left, int top, int right, int bottom) {
            rect.left = left;
            rect.top = top;
            rect.right = right;
            rect.bottom = bottom;
        }

        public int getLeft(){
            return rect.left;
        }
        public int getTop(){
            return rect.top;
        }
        public int getRight(){
            return rect.right;
        }
        public int getBottom(){
            return rect.bottom;
        }
        public int getSize(){
            return size;
        }

        public Paint getPaint() {
            return paint;
        }

        public void growRight(){
            rect.right+=stepX;
        }

        public void shrinkRight(){
            rect.right-=stepX;
        }

        /**
         * Adds stepX to left, so the left edge moves right and the box narrows.
         */
        public void growLeft(){
            rect.left+=stepX;
        }

        /**
         * Subtracts stepX from left, moving the left edge outward.
         */
        public void shrinkLeft(){
            rect.left-=stepX;
        }

        /**
         * Adds stepY to top, so the top edge moves down and the box gets shorter.
         */
        public void shrinkTop(){
            rect.top+=stepY;
        }

        public void growTop(){
            rect.top-=stepY;
        }

        public void growBottom(){
            rect.bottom+=stepY;
        }

        public void shrinkBottom(){
            rect.bottom-=stepY;
        }

        public Rect getRect() {
            return rect;
        }

        /**
         * Each phase first pushes a leading edge out to the border inset, then drags the opposite
         * edge after it until that edge crosses the canvas midline. It then moves to the next
         * phase and returns true. The order is right, down, left, up, then back to phase 0.
         */
        public boolean advance(Canvas canvas, int border) {

            switch(phase){

                case 0:
                    if (rect.right < canvas.getWidth() - border){
                        growRight();

                    } else {

                        growLeft();

                        if (rect.left > canvas.getWidth() / 2){

                            phase++;
                            return true;
                        }
                    }
                    break;

                case 1:
                    if (rect.bottom < canvas.getHeight() - border){
                        growBottom();
                    } else {
                        shrinkTop();
                        if (rect.top > canvas.getHeight()/ 2){
                            phase++;
                            return true;
                        }
                    }
                    break;

                case 2:
                    if (rect.left > border){
                        shrinkLeft();
                    } else {
                        shrinkRight();

                        if (rect.right < canvas.getWidth() / 2){
                            phase++;
                            return true;
                        }
                    }
                    break;

                case 3:
                    if (rect.top > border){
                        growTop();
                    } else {
                        shrinkBottom();
                        if (rect.bottom < canvas.getHeight() / 2) {
                            // Wraps back to the first phase so the cycle repeats.
                            phase = 0;
                            return true;
                        }
                    }

                    break;
            }
            return false;
        }

    }

}
