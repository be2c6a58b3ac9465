/*
 * Tracks one drawing at a time. Touch points map to cells through a centered hit band, and each
 * new cell is marked in mSelected and appended to mPattern; listeners receive copies of the list.
 * A press clears the last drawing, a move adds cells from every batched sample and from the
 * current point, and lifting the finger reports the finished pattern. onDraw joins the cell
 * centers in order and extends the line to the finger while drawing.
 */
package com.garritra.lock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.garritra.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user connects by touch. The drawn pattern is reported to the
 * OnPatternListener; in Wrong mode it is drawn in red.
 */
public class LockPatternView extends View {

	public static class Cell {
		private final int row;
		private final int column;

		public Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		public int getRow() {
			return row;
		}

		public int getColumn() {
			return column;
		}
	}

	public enum DisplayMode {
		Correct, Wrong
	}

	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private OnPatternListener mOnPatternListener;
	private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * Mirrors which cells are in mPattern and is checked before each add, so no cell is added
	 * twice; both must be reset together, as clearPattern does.
	 */
	private final boolean[][] mSelected = new boolean[3][3];
	private DisplayMode mDisplayMode = DisplayMode.Correct;
	private boolean mTactileFeedbackEnabled = false;
	private boolean mInProgress = false;
	private float mTouchX;
	private float mTouchY;
	private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int mStrokeColor;

	public LockPatternView(Context context) {
		this(context, null);
	}

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mStrokeColor = context.getResources().getColor(R.color.gesture_stroke);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mPathPaint.setStrokeCap(Paint.Cap.ROUND);
		mPathPaint.setStrokeJoin(Paint.Join.ROUND);
	}

	public void setOnPatternListener(OnPatternListener listener) {
		mOnPatternListener = listener;
	}

	public void setTactileFeedbackEnabled(boolean enabled) {
		mTactileFeedbackEnabled = enabled;
	}

	public void setDisplayMode(DisplayMode mode) {
		mDisplayMode = mode;
		invalidate();
	}

	public void clearPattern() {
		mPattern.clear();
		mSelected[0] = new boolean[3];
		mSelected[1] = new boolean[3];
		mSelected[2] = new boolean[3];
		// Clearing also ends Wrong mode, so the red error display goes away with the drawing.
		mDisplayMode = DisplayMode.Correct;
		invalidate();
	}

	private float cellWidth() {
		// Each cell is a third of the padded area: a 300-pixel width with 30 pixels of padding on
		// each side gives 80-pixel cells.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		return getPaddingLeft() + cellWidth() * (column + 0.5f);
	}

	private float centerY(int row) {
		return getPaddingTop() + cellHeight() * (row + 0.5f);
	}

	/** The cell whose dot area (70% of the cell) holds the point, or -1. */
	private int rowOrColumnAt(float pos, float start, float size) {
		float hitSize = size * 0.7f;
		for (int i = 0; i < 3; i++) {
			// The band sits in the middle of its cell: with size 80 it is 56 wide and starts 12
			// in, so with a start of 30, index 1 takes 122 up to but not including 178, and a
			// point in the 24-pixel gaps between bands matches nothing.
			float hitStart = start + size * i + (size - hitSize) / 2f;
			if (pos >= hitStart && pos < hitStart + hitSize) {
				return i;
			}
		}
		return -1;
	}

	private Cell detectAndAddHit(float x, float y) {
		int row = rowOrColumnAt(y, getPaddingTop(), cellHeight());
		int column = rowOrColumnAt(x, getPaddingLeft(), cellWidth());
		// A point outside every band, or on a cell already chosen, adds nothing, so dragging back
		// over a dot is ignored.
		if (row < 0 || column < 0 || mSelected[row][column]) {
			return null;
		}
		if (!mPattern.isEmpty()) {
			// A dot that lies exactly between the last one and this one is taken on the way.
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = row - last.getRow();
			int dColumn = column - last.getColumn();
			// Only a step of 0 or 2 on each axis has a dot exactly between: from (0,0) to (2,2)
			// the middle (1,1) is added first, while (0,0) to (2,1) fails this test; 0 on both
			// axes cannot occur because the last cell is already selected.
			if ((Math.abs(dRow) == 2 || dRow == 0) && (Math.abs(dColumn) == 2 || dColumn == 0)) {
				int middleRow = last.getRow() + dRow / 2;
				int middleColumn = last.getColumn() + dColumn / 2;
				if (!mSelected[middleRow][middleColumn]) {
					addCell(new Cell(middleRow, middleColumn));
				}
			}
		}
		Cell cell = new Cell(row, column);
		addCell(cell);
		if (mTactileFeedbackEnabled) {
			performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		}
		return cell;
	}

	private void addCell(Cell cell) {
		mSelected[cell.getRow()][cell.getColumn()] = true;
		mPattern.add(cell);
		if (mOnPatternListener != null) {
			// Each callback gets a copy, so a listener may keep the list while the view goes on
			// changing its own.
			mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		mTouchX = event.getX();
		mTouchY = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A new press discards any earlier drawing, including one still shown in Wrong
				// mode, before listeners hear onPatternCleared and onPatternStart.
				clearPattern();
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternCleared();
				}
				mInProgress = true;
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternStart();
				}
				detectAndAddHit(mTouchX, mTouchY);
				break;
			case MotionEvent.ACTION_MOVE:
				// Samples batched into one move event are checked too, so a fast swipe does not
				// skip a dot it passed over.
				for (int i = 0; i < event.getHistorySize(); i++) {
					detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				detectAndAddHit(mTouchX, mTouchY);
				break;
			case MotionEvent.ACTION_UP:
				mInProgress = false;
				// Lifting the finger without having hit any cell reports nothing.
				if (!mPattern.isEmpty() && mOnPatternListener != null) {
					mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mInProgress = false;
				clearPattern();
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternCleared();
				}
				break;
			default:
				return false;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The dot radius is 15% of the smaller cell side and the stroke width is half of that:
		// 80-pixel cells give a radius of 12 and a stroke of 6.
		float radius = Math.min(cellWidth(), cellHeight()) * 0.15f;
		int color = mDisplayMode == DisplayMode.Wrong ? 0xffff0000 : mStrokeColor;

		mPathPaint.setColor(color);
		mPathPaint.setStrokeWidth(radius * 0.5f);
		if (!mPattern.isEmpty()) {
			Path path = new Path();
			for (int i = 0; i < mPattern.size(); i++) {
				Cell cell = mPattern.get(i);
				if (i == 0) {
					path.moveTo(centerX(cell.getColumn()), centerY(cell.getRow()));
				} else {
					path.lineTo(centerX(cell.getColumn()), centerY(cell.getRow()));
				}
			}
			// While the finger is down, the line runs on from the last dot to the current touch
			// point.
			if (mInProgress) {
				path.lineTo(mTouchX, mTouchY);
			}
			canvas.drawPath(path, mPathPaint);
		}

		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				// Chosen dots take the path's color, red in Wrong mode; all other dots are drawn
				// in a fixed grey.
				mDotPaint.setColor(mSelected[row][column] ? color : 0xffb0b0b0);
				canvas.drawCircle(centerX(column), centerY(row), radius, mDotPaint);
			}
		}
	}
}
