/*
 * Lets the user paint strokes over a displayed bitmap and keeps them as an ordered list that can
 * be undone and redone. The inner gesture listener maps each touch point to bitmap coordinates and
 * feeds it to two nodes: a preview drawn while the finger is down, and a node of the current mode
 * that gets committed. On finger up, a mode 0 stroke has its fill color computed on a background
 * task before it joins the list. A mode 1 stroke is textured with the bottom bitmap and joins at
 * once. Undo moves the last node to a redo list, and committing any new node empties that redo
 * list.
 */
package com.miui.extraphoto.docphoto.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.miui.extraphoto.common.view.ScaleGestureDetector;
import com.miui.extraphoto.common.widget.BitmapGestureView;
import com.miui.extraphoto.docphoto.ui.HandCurrentNode;
import com.miui.extraphoto.docphoto.ui.HandNode;
import com.miui.extraphoto.docphoto.ui.HandRecoverNode;
import com.miui.extraphoto.docphoto.ui.HandRemoveNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HandwriteEditView extends BitmapGestureView {
    private float[] mMatrixValues;
    private boolean isDrawing = false;
    /**
     * Committed strokes in drawing order; doRevoke takes its last entry, so it must not be empty
     * then.
     */
    private List mNodeList = new ArrayList<HandNode>();
    /**
     * Strokes taken back by doRevoke, most recent last; doRevert restores from the end.
     */
    private LinkedList mRevokedNodeList;
    private GelListener mGelListener;
    private Bitmap mBottomBitmap;
    /**
     * 0 builds remove strokes and 1 builds recover strokes; any other value builds neither, so
     * onActionUp commits nothing.
     */
    private int mMode;
    /**
     * Stroke width in view pixels; each node gets it divided by the current total scale so it
     * looks the same at any zoom, e.g. 98 at scale 2 gives 49 bitmap units.
     */
    private float mPaintSize;
    /**
     * Preview drawn on top only while isDrawing is true; it is set by the first point of a stroke
     * and cleared once the stroke is committed.
     */
    private HandNode mCurrentDisplayNode;

    private EditListener mEditListener;

    /**
     * mCurrentNode is the preview and mCurrentHandNode the node to commit; onDown clears both for
     * each touch that lands inside the bitmap.
     */
    private class GelListener implements FeatureGesListener {
        private HandCurrentNode mCurrentNode;
        private HandNode mCurrentHandNode;
        public float[] mPoint = new float[2];
        /**
         * True until the first scroll, so that scroll also adds the down position before the move
         * position.
         */
        private boolean isFirst;

        private void generateHandNode(float x, float y) {
            if (HandwriteEditView.this.mMode == 0) {
                generateRemoveNode(x, y);
            } else if (HandwriteEditView.this.mMode == 1) {
                generateRecoverNode(x, y);
            }
        }

        /**
         * The node is created on the first point, so later points of the same stroke append to it.
         */
        private void generateRemoveNode(float x, float y) {
            if (mCurrentHandNode == null) {
                mCurrentHandNode = new HandRemoveNode();
                mCurrentHandNode.setImageDisplayMatrix(HandwriteEditView.this.mBitmapGestureParamsHolder.mBitmapToDisplayMatrix);
            }
            mCurrentHandNode.receivePosition(x, y);
        }

        private void generateRecoverNode(float x, float y) {
            if (mCurrentHandNode == null) {
                mCurrentHandNode = new HandRecoverNode();
                mCurrentHandNode.setImageDisplayMatrix(HandwriteEditView.this.mBitmapGestureParamsHolder.mBitmapToDisplayMatrix);
            }
            mCurrentHandNode.receivePosition(x, y);
        }

        private void generateCurrentNode(float x, float y) {
            if (mCurrentNode == null) {
                mCurrentNode = new HandCurrentNode();
                mCurrentNode.setImageDisplayMatrix(HandwriteEditView.this.mBitmapGestureParamsHolder.mBitmapToDisplayMatrix);
                // updateCurrentItem also sets the preview's paint size from the zoom at the moment
                // the stroke starts.
                HandwriteEditView.this.updateCurrentItem(mCurrentNode);
            }
            mCurrentNode.receivePosition(x, y);
        }

        public boolean onDown(MotionEvent event) {
            // A touch outside the shown bitmap starts no stroke; with isDrawing false, the scroll,
            // tap and up callbacks that follow do nothing.
            if (!HandwriteEditView.this.isInBitmapRect(event.getX(), event.getY())) {
                HandwriteEditView.this.isDrawing = false;
                return true;
            }
            mCurrentNode = null;
            mCurrentHandNode = null;
            HandwriteEditView.this.isDrawing = true;
            isFirst = true;
            return true;
        }

        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return false;
        }

        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        public void onScaleEnd(ScaleGestureDetector detector) {
        }

        public void onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
            if (HandwriteEditView.this.isDrawing) {
                // The down point is replayed so the stroke begins where the finger touched rather
                // than at the first move position.
                if (isFirst) {
                    HandwriteEditView.this.mBitmapGestureParamsHolder.convertPointToBitmapCoordinate(downEvent, mPoint);
                    generateCurrentNode(mPoint[0], mPoint[1]);
                    generateHandNode(mPoint[0], mPoint[1]);
                    isFirst = false;
                }
                HandwriteEditView.this.mBitmapGestureParamsHolder.convertPointToBitmapCoordinate(moveEvent, mPoint);
                generateCurrentNode(mPoint[0], mPoint[1]);
                generateHandNode(mPoint[0], mPoint[1]);
                HandwriteEditView.this.invalidate();
            }
        }

        /**
         * A tap adds one point, which gives a one-point stroke that onActionUp then commits.
         */
        public void onSingleTapUp(MotionEvent event) {
            if (HandwriteEditView.this.isDrawing) {
                HandwriteEditView.this.mBitmapGestureParamsHolder.convertPointToBitmapCoordinate(event, mPoint);
                generateCurrentNode(mPoint[0], mPoint[1]);
                generateHandNode(mPoint[0], mPoint[1]);
            }
        }

        public void onActionUp(float x, float y) {
            // In mode 0 the reset of the preview and of isDrawing is left to
            // ColorTask.onPostExecute, so the preview stays visible until the color is ready.
            if (HandwriteEditView.this.isDrawing && mCurrentHandNode != null) {
                if (HandwriteEditView.this.mMode == 0) {
                    HandwriteEditView.this.addNewRemoveNode((HandRemoveNode) mCurrentHandNode);
                } else if (HandwriteEditView.this.mMode == 1) {
                    HandwriteEditView.this.addNewRecoverNode((HandRecoverNode) mCurrentHandNode);
                    HandwriteEditView.this.resetCurrentItem();
                    HandwriteEditView.this.isDrawing = false;
                    HandwriteEditView.this.invalidate();
                }
            }
        }
    }

    public interface EditListener {
        void onNodesChanged();

        int getColor(Bitmap bitmap);

        void showProcess();

        void dismissProcess();
    }

    // Computes the fill color for a remove stroke from the original pixels under its mask.
    private class ColorTask extends AsyncTask<Void, Void, Integer> {
        private HandRemoveNode mHandRemoveNode;
        private Paint mDrawMaskPaint;

        protected ColorTask(HandRemoveNode mHandRemoveNode) {
            mDrawMaskPaint = new Paint();
            this.mHandRemoveNode = mHandRemoveNode;
            mDrawMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        /**
         * Returns 0 when there is no listener. Otherwise it draws the stroke mask onto a
         * transparent bitmap the size of the original and blends it with DST_IN into a copy of the
         * original, so only the original pixels under the mask keep their alpha. The listener then
         * picks the color from that bitmap.
         */
        protected Integer doInBackground(Void... params) {
            EditListener listener = HandwriteEditView.this.mEditListener;
            if (listener == null) {
                return 0;
            }
            listener.showProcess();
            Bitmap bitmap = HandwriteEditView.this.mOriginBitmap.copy(Bitmap.Config.ARGB_8888, true);

            Bitmap bitmap2 = Bitmap.createBitmap(HandwriteEditView.this.mOriginBitmap.getWidth(),
                    HandwriteEditView.this.mOriginBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap2);
            mHandRemoveNode.drawMask(canvas);
            new Canvas(bitmap).drawBitmap(bitmap2, 0.0f, 0.0f, mDrawMaskPaint);
            return listener.getColor(bitmap);
        }

        /**
         * Only resets the preview if the listener still holds this node, because a newer stroke
         * may have started while the color was being computed.
         */
        protected void onPostExecute(Integer color) {
            super.onPostExecute(color);
            if (HandwriteEditView.this.mEditListener == null) {
                return;
            }
            mHandRemoveNode.setColor(color);
            HandwriteEditView.this.mNodeList.add(mHandRemoveNode);
            HandwriteEditView.this.mRevokedNodeList.clear();
            HandwriteEditView.this.mEditListener.onNodesChanged();
            if (HandwriteEditView.this.mGelListener.mCurrentHandNode == mHandRemoveNode) {
                HandwriteEditView.this.resetCurrentItem();
                HandwriteEditView.this.isDrawing = false;
            }
            HandwriteEditView.this.invalidate();
            HandwriteEditView.this.mEditListener.dismissProcess();
        }
    }

    public HandwriteEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRevokedNodeList = new LinkedList();
        mMatrixValues = new float[9];
        mPaintSize = 98.0f;
        mGelListener = new GelListener();
        init();
    }

    private void init() {
        setBackground(null);
        setFeatureGestureListener(mGelListener);
    }

    public void setBottomBitmap(Bitmap bitmap) {
        mBottomBitmap = bitmap;
    }

    /**
     * Needs isRevokable() and a listener. It replaces the display bitmap with a fresh copy of the
     * original before redrawing.
     */
    public void doRevoke() {
        mRevokedNodeList.add(mNodeList.remove(mNodeList.size() - 1));
        mDisplayBitmap = mOriginBitmap.copy(Bitmap.Config.ARGB_8888, true);
        onBitmapMatrixChanged();
        invalidate();
        mEditListener.onNodesChanged();
    }

    /**
     * Needs isRevertable(); removeLast on an empty LinkedList throws NoSuchElementException.
     */
    public void doRevert() {
        mNodeList.add(mRevokedNodeList.removeLast());
        mDisplayBitmap = mOriginBitmap.copy(Bitmap.Config.ARGB_8888, true);
        onBitmapMatrixChanged();
        invalidate();
        mEditListener.onNodesChanged();
    }

    /**
     * Draws in layers: the bitmap through the canvas matrix and the bitmap-to-display matrix;
     * then, unless mDrawOrigin is set, the committed nodes clipped to the bitmap rect; then the
     * live preview on top.
     */
    protected final void onDraw(Canvas canvas) {
        if (mDisplayBitmap != null && !mDisplayBitmap.isRecycled()) {
            canvas.save();
            canvas.concat(mBitmapGestureParamsHolder.mCanvasMatrix);
            canvas.drawBitmap(mDrawOrigin ? mOriginBitmap : mDisplayBitmap,
                    mBitmapGestureParamsHolder.mBitmapToDisplayMatrix, mBitmapPaint);
            canvas.restore();
            if (!mDrawOrigin) {
                canvas.save();
                canvas.concat(mBitmapGestureParamsHolder.getMatrix());
                canvas.clipRect(mBitmapGestureParamsHolder.mBitmapRect);
                drawChild(canvas);
                canvas.restore();
            }
            if (isDrawing && mCurrentDisplayNode != null) {
                drawCurrentChild(canvas);
            }
        }
    }

    protected void drawChild(Canvas canvas) {
        canvas.save();
        for (HandNode node : (List<HandNode>) mNodeList) {
            node.draw(canvas);
        }
        canvas.restore();
    }

    private void drawCurrentChild(Canvas canvas) {
        canvas.save();
        canvas.concat(mBitmapGestureParamsHolder.getMatrix());
        canvas.clipRect(mBitmapGestureParamsHolder.mBitmapRect);
        mCurrentDisplayNode.draw(canvas);
        canvas.restore();
    }

    private boolean isInBitmapRect(float x, float y) {
        if (mBitmapGestureParamsHolder.mBitmapDisplayRect.contains(x, y)) {
            return true;
        }
        return false;
    }

    public boolean isRevokable() {
        return mNodeList.size() > 0;
    }

    public boolean isRevertable() {
        return mRevokedNodeList.size() > 0;
    }

    public List getNodeList() {
        return mNodeList;
    }

    private void addNewRemoveNode(HandRemoveNode node) {
        // Index 0 of the matrix values is the x scale, which serves as the zoom while the matrix
        // has no rotation or skew.
        getTotalMatrix().getValues(mMatrixValues);
        float scale = mMatrixValues[0];
        node.setPaintSize(mPaintSize / scale);
        // Runs on the serial executor, so color computations finish and are committed in stroke
        // order.
        new ColorTask(node).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
    }

    /**
     * Unlike remove strokes, this needs no color, so it is committed and reported right away; a
     * listener must be set.
     */
    private void addNewRecoverNode(HandRecoverNode node) {
        getTotalMatrix().getValues(mMatrixValues);
        float scale = mMatrixValues[0];
        node.setPaintSize(mPaintSize / scale);
        node.setShaderBitmap(mBottomBitmap);
        mNodeList.add(node);
        mRevokedNodeList.clear();
        mEditListener.onNodesChanged();
    }

    private void updateCurrentItem(HandNode node) {
        getTotalMatrix().getValues(mMatrixValues);
        float scale = mMatrixValues[0];
        node.setPaintSize(mPaintSize / scale);
        mCurrentDisplayNode = node;
    }

    private void resetCurrentItem() {
        mCurrentDisplayNode = null;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setPaintSize(float paintSize) {
        mPaintSize = paintSize;
    }

    /**
     * Bitmap-to-display mapping followed by the canvas zoom, e.g. 0.5 then 2 gives a total scale
     * of 1.
     */
    private Matrix getTotalMatrix() {
        Matrix matrix = new Matrix(mBitmapGestureParamsHolder.mBitmapToDisplayMatrix);
        matrix.postConcat(mBitmapGestureParamsHolder.mCanvasMatrix);
        return matrix;
    }

    public boolean isEdited() {
        return mNodeList.size() > 0;
    }

    public void release() {
        super.release();
        if (mBottomBitmap != null && !mBottomBitmap.isRecycled()) {
            mBottomBitmap = null;
        }
        mNodeList.clear();
        mEditListener = null;
    }

    /**
     * Calls onNodesChanged immediately so the new listener sees the current state; editListener
     * must not be null.
     */
    public void setEditListener(EditListener editListener) {
        mEditListener = editListener;
        editListener.onNodesChanged();
    }
}
