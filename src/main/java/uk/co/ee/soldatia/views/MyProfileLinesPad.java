/*
 * Draws four thin white straight lines that join round views laid out around it, each line running
 * from the edge of one circle to the edge of the next. Sizes come from dimension resources when
 * the view is built, but the side margins arrive later through initMargins, which turns them into
 * end points, builds one shared Path and only then lets onDraw draw it. Until initMargins has run,
 * the view draws nothing.
 */
package uk.co.ee.soldatia.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.DimensionsHandler;

public class MyProfileLinesPad extends View {

	private Paint mPaint;
	/**
	 * Stays false until initMargins has filled mLinesPath; onDraw checks it so nothing is drawn
	 * from an empty or half-built path.
	 */
	private boolean mInitialized = false;
	private Line[] mLines;
	private Path mLinesPath = new Path();

	private int mTvSize;
	private int mBtnSize;
	private int mUserPicSize;

	private int mTvVideoMarginTop;
	private int mTvCommentsMarginBottom;

	private int mLeftMarginVid;
	private int mRightMarginComm;
	private int mLinesPadHeight;
	private int mSideMarginTv;

	/**
	 * Indexes into mLines, ordered left to right along the chain of circles.
	 */
	private static final int LEFT = 0;
	private static final int LEFT_MIDDLE = 1;
	private static final int RIGHT_MIDDLE = 2;
	private static final int RIGHT = 3;

	public MyProfileLinesPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor the resources, paint and lines are not loaded, so mPaint and mLines
		// stay null there.
		if (!isInEditMode()) {
			init();
		}
	}

	private void init() {

		initDimensions();
		initPaint();
		initLines();
	}

	private void initPaint() {
		mPaint = new Paint();
		mPaint.setStyle(Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setAntiAlias(true);
		// The 1dp stroke is converted to pixels so the line keeps the same look on any screen
		// density.
		mPaint.setStrokeWidth(DimensionsHandler.convertDipToPixels(getContext(),
				1));

	}

	private void initDimensions() {
		// getDimension returns pixels as a float; the int cast drops the fraction, so a 40.5px
		// size becomes 40.
		mBtnSize = (int) getResources().getDimension(R.dimen.amp_btn);
		mTvSize = (int) getResources().getDimension(R.dimen.amp_tv);
		mUserPicSize = (int) getResources().getDimension(R.dimen.amp_user_pic);

		mTvVideoMarginTop = (int) getResources().getDimension(
				R.dimen.amp_videos_margin_top);
		mTvCommentsMarginBottom = (int) getResources().getDimension(
				R.dimen.amp_comments_margin_bottom);

		mLinesPadHeight = (int) getResources().getDimension(
				R.dimen.amp_lines_pad_height);

	}

	/**
	 * Takes the margins of the round views in pixels, as these decide the x positions; it computes
	 * the points, builds the path, marks the view ready and asks for a redraw.
	 */
	public void initMargins(int sideMarginTv, int leftMarginVid,
			int rightMarginComm) {
		mSideMarginTv = sideMarginTv;
		mLeftMarginVid = leftMarginVid;
		mRightMarginComm = rightMarginComm;

		calculatePoints();
		createPath();
		mInitialized = true;
		invalidate();

	}

	private void initLines() {
		mLines = new Line[4];

		for (int i = 0; i < mLines.length; i++) {
			mLines[i] = new Line();
		}

	}

	// Places each line's end points on the edges of the round views, at the given angles
	private void calculatePoints() {
		// x positions are measured from the screen width rather than this view's width, so the
		// lines meet the circles only when the view spans the full screen width.
		int screenWidth = DimensionsHandler.getScreenWidthPixels(getContext());
		int angle = 50;
		// Circle centre plus radius times cos and sin of the angle; y grows downward, so adding
		// the sine puts the point below the centre. With mTvSize 100, mSideMarginTv 20 and
		// mTvVideoMarginTop 30: x = 20 + 50 + 32.1 = 102, y = 30 + 50 + 38.3 = 118, low on the
		// right of the left-hand circle.
		mLines[LEFT].start.x = (int) (mSideMarginTv + mTvSize / 2 + Math.cos(Math
				.toRadians(angle)) * mTvSize / 2);
		mLines[LEFT].start.y = (int) (mTvVideoMarginTop
				+ mTvSize / 2 + Math.sin(Math.toRadians(angle)) * mTvSize / 2);

		// Subtracting both offsets gives the upper-left edge of the button circle that sits below
		// the left circle.
		mLines[LEFT].end.x = (int) (mLeftMarginVid + (mBtnSize / 2 - Math.sin(Math
				.toRadians(angle)) * mBtnSize / 2));

		mLines[LEFT].end.y = (int) (mTvVideoMarginTop
				+ mTvSize + (mBtnSize / 2 - Math.cos(Math.toRadians(angle))
				* mBtnSize / 2));

		angle = 10;
		mLines[LEFT_MIDDLE].start.x = (int) (mLeftMarginVid
				+ mBtnSize / 2 + Math.cos(Math.toRadians(angle)) * mBtnSize / 2);
		mLines[LEFT_MIDDLE].start.y = (int) (mTvVideoMarginTop
				+ mTvSize + mBtnSize / 2 + Math.sin(Math.toRadians(angle))
				* mBtnSize / 2);

		angle = 15;
		// The user picture circle is taken to be centred on the screen width; this end point lies
		// on its left side, 15 degrees below its centre.
		mLines[LEFT_MIDDLE].end.x = (int) (screenWidth / 2 - mUserPicSize / 2
				 * Math.cos(Math.toRadians(angle)));
		mLines[LEFT_MIDDLE].end.y = (int) (mTvVideoMarginTop
				+ mUserPicSize / 2 + mUserPicSize / 2
				* Math.sin(Math.toRadians(angle)));

		angle = 30;
		mLines[RIGHT_MIDDLE].start.x = (int) (screenWidth / 2 + Math.cos(Math
				.toRadians(angle)) * mUserPicSize / 2);
		mLines[RIGHT_MIDDLE].start.y = (int) (mTvVideoMarginTop
				+ mUserPicSize / 2 - Math.sin(Math.toRadians(angle)) * mUserPicSize / 2);

		// This button circle is centred one radius below the top and inset mRightMarginComm from
		// the right; the line ends on its lower-left edge.
		mLines[RIGHT_MIDDLE].end.x = (int) (screenWidth
				- mRightMarginComm - mBtnSize / 2 - Math.cos(Math
				.toRadians(angle)) * mBtnSize / 2);
		mLines[RIGHT_MIDDLE].end.y = (int) (mBtnSize / 2 + Math
				.sin(Math.toRadians(angle)) * mBtnSize / 2);

		angle = 50;
		mLines[RIGHT].start.x = (int) (screenWidth
				- mRightMarginComm - mBtnSize / 2 + Math.cos(Math
				.toRadians(angle)) * mBtnSize / 2);
		mLines[RIGHT].start.y = (int) (mBtnSize / 2 + Math.sin(Math
				.toRadians(angle)) * mBtnSize / 2);

		angle = 45;
		mLines[RIGHT].end.x = (int) (screenWidth - mSideMarginTv - mTvSize / 2 - Math.sin(Math
				.toRadians(angle)) * mTvSize / 2);
		// The right circle is measured up from the bottom of the pad: its centre is
		// mTvCommentsMarginBottom plus its radius above mLinesPadHeight.
		mLines[RIGHT].end.y = (int) (mLinesPadHeight - mTvCommentsMarginBottom
				- mTvSize / 2 - Math.cos(Math.toRadians(angle)) * mTvSize / 2);

	}

	/**
	 * Each moveTo starts a separate subpath, so the four segments are not joined to one another.
	 */
	private void createPath() {
		mLinesPath.moveTo(mLines[LEFT].start.x, mLines[LEFT].start.y);
		mLinesPath.lineTo(mLines[LEFT].end.x, mLines[LEFT].end.y);

		mLinesPath.moveTo(mLines[LEFT_MIDDLE].start.x,
				mLines[LEFT_MIDDLE].start.y);
		mLinesPath
				.lineTo(mLines[LEFT_MIDDLE].end.x, mLines[LEFT_MIDDLE].end.y);

		mLinesPath.moveTo(mLines[RIGHT_MIDDLE].start.x,
				mLines[RIGHT_MIDDLE].start.y);
		mLinesPath.lineTo(mLines[RIGHT_MIDDLE].end.x,
				mLines[RIGHT_MIDDLE].end.y);

		mLinesPath.moveTo(mLines[RIGHT].start.x, mLines[RIGHT].start.y);
		mLinesPath.lineTo(mLines[RIGHT].end.x, mLines[RIGHT].end.y);

	}
	

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mInitialized) {
			canvas.drawPath(mLinesPath, mPaint);
		}

	}

	/**
	 * A segment's two end points; calculatePoints writes into these Points in place rather than
	 * replacing them.
	 */
	private class Line {
		Point start;
		Point end;

		Line() {
			start = new Point();
			end = new Point();
		}
	}

}
