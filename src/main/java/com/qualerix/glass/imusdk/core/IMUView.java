/*
 * IMUView is a horizontal gallery that moves its selection either by D-pad key releases or by
 * head-tilt angles delivered through onSensor. Each angle is sorted into a left band, a right band
 * or a neutral band. onSensor then posts a message to IMUHandler, which calls startZoom or
 * stopZoom on the handler's thread. startZoom either scrolls continuously through value animators
 * or, in touch style, steps one item per interval through countdown timers; both share
 * mCurrentPosition with the key and center paths. Lifecycle and attach/detach callbacks register
 * and unregister the view with the IMUManager singleton, and onResume reads the wakeup switches to
 * decide whether tilt control is enabled.
 */
package com.qualerix.glass.imusdk.core;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.qualerix.glass.imusdk.IMUSdk;
import com.qualerix.glass.imusdk.R;
import com.qualerix.glass.imusdk.core.config.AppConfig;
import com.qualerix.glass.imusdk.core.ui.recyclerview.BaseAdapter;
import com.qualerix.glass.imusdk.core.ui.recyclerview.GalleryLayoutManager;
import com.qualerix.glass.imusdk.core.ui.recyclerview.ScaleTransformer;
import com.qualerix.glass.imusdk.core.ui.recyclerview.ZoomRecyclerView;
import com.qualerix.utils.SystemPropertyUtil;
import com.qualerix.glass.imusdk.core.utils.Logger;
import com.qualerix.glass.imusdk.core.utils.SwitchUtil;
import com.qualerix.glass.imusdk.core.widget.AngleProgress;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class IMUView extends FrameLayout implements LifecycleObserver, IMUListener {
    /**
     * Default milliseconds per step. It sets the countdown timer tick and, multiplied by the item
     * count, the duration of a tilt scroll.
     */
    private static final int INTERVAL = 600;
    /**
     * Message codes posted by onSensor and dispatched by IMUHandler.handleMessage.
     */
    private static final int IMU_LEFT = 0x01;
    private static final int IMU_RIGHT = 0x02;
    private static final int IMU_STOP = 0x03;
    /**
     * Pixels scrolled on each animator update in non-touch style.
     */
    private static final int SPEED = 18;
    /**
     * Angles above this and up to 180 form the left band, which posts IMU_LEFT.
     */
    private static final int DEGREE = 20;
    /**
     * Tolerance in degrees for drawing back from the peak tilt, and the width of the dead zone on
     * either side of 180.
     */
    private static final int DEGREE_MAX_RESET = 5;
    /**
     * Angles between 180 and this form the right band; angles above it or below DEGREE stop the
     * scroll.
     */
    private static final int END_DEGREE = 340;
    private Context mContext;
    private View mImuLeft;
    private View mImuRight;
    private ZoomRecyclerView mRecyclerView;
    private AngleProgress mAngleProgress;

    private ScaleTransformer mScaleTransformer;
    private BaseAdapter mAdapter;

    private int mCurrentPosition;
    private int mPadding;
    private int mTitleWidth;
    private int labMarginleft;
    private int labMargintop;
    private float mScale;
    /**
     * When true, the animator listeners do nothing and the countdown timers step whole items. It
     * stays true whenever supportUpAndDown is false.
     */
    private boolean isTouchStyle = true;
    /**
     * Number of items per page, used by the in-page position mapping.
     */
    private int mPageCount = 9;
    private int mSpeed = SPEED;
    private boolean showGuide = true;
    /**
     * True while tilt scrolling is active. onScrolled copies the selected position back into
     * mCurrentPosition only while this is set.
     */
    private boolean mImu;
    private IMUHandler mHandler;
    private ValueAnimator mLeftAnimator;
    private ValueAnimator mRightAnimator;
    private int mInterval = INTERVAL;
    /**
     * Key codes that step forward and backward; setSlow switches them to down and up.
     */
    private int mForward = KeyEvent.KEYCODE_DPAD_RIGHT;
    private int mBackward = KeyEvent.KEYCODE_DPAD_LEFT;
    /**
     * Set to false by a key move (unless the move key is down or up), so the next edge press of
     * DPAD_DOWN or DPAD_UP passes through without the bounce and re-arms it.
     */
    private boolean mShouldMove = true;
    /**
     * Attribute flag that makes onResume treat tilt control as switched off.
     */
    private boolean mUnableImu = false;

    public IMUView(@NonNull Context context) {
        this(context, null);
    }

    public IMUView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IMUView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(@NonNull Context context, @Nullable AttributeSet attrs) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.layout_imu_recycler_view, this);
        mHandler = new IMUHandler(this);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.imuview);
        // The fallback 30 is already in pixels, because getDimension returns pixels.
        mPadding = (int) ta.getDimension(R.styleable.imuview_imupadding, 30);
        labMarginleft = (int) ta.getDimension(R.styleable.imuview_imulabmarginleft, 0);
        labMargintop = (int) ta.getDimension(R.styleable.imuview_imulabmargintop, 0);
        mTitleWidth = (int) ta.getDimension(R.styleable.imuview_imutitlewidth, 0);
        mSpeed = ta.getInt(R.styleable.imuview_imuspeed, SPEED);
        showGuide = ta.getBoolean(R.styleable.imuview_imuguide, true);
        mScale = ta.getFloat(R.styleable.imuview_imuscale, AppConfig.Scale.DEFAULT_VAL);
        mUnableImu = ta.getBoolean(R.styleable.imuview_imuunable, false);
        // The touch-style attribute is honored only on models where supportUpAndDown is true;
        // elsewhere isTouchStyle keeps its true default.
        if (supportUpAndDown()) {
            isTouchStyle = ta.getBoolean(R.styleable.imuview_imutouchstyle, true);
        }
        // The interval is read with getDimension, so a dimension value is converted to pixels
        // before use as milliseconds; an unset attribute gives INTERVAL.
        mInterval = (int) ta.getDimension(R.styleable.imuview_imutouchinterval, INTERVAL);
        ta.recycle();
        // The attribute values must be read first, because initViews builds the transformer from
        // mScale and uses showGuide.
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        mImuLeft = findViewById(R.id.imu_left);
        mImuRight = findViewById(R.id.imu_right);
        mAngleProgress = findViewById(R.id.angleProgress);
        mRecyclerView = findViewById(R.id.imu_recycler_view);
        // Every scroll is reported to imuScrollListener. During tilt mode the position is also
        // stored, so key navigation continues from where the tilt scroll stopped.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int position = mRecyclerView.getCurrentSelectedPosition();
                if (mImu) {
                    mCurrentPosition = position;
                    mAdapter.setCurrentPosition(mCurrentPosition);
                }
                if (imuScrollListener != null) {
                    imuScrollListener.onScrollChange(position);
                }
            }
        });
        GalleryLayoutManager galleryLayoutManager = new GalleryLayoutManager(0);
        galleryLayoutManager.attach(mRecyclerView, 0);
        mScaleTransformer = new ScaleTransformer(mScale);
        galleryLayoutManager.setItemTransformer(mScaleTransformer);

        // The animators act as frame clocks; their values are never read. Each update scrolls
        // mSpeed pixels in its direction.
        mLeftAnimator = ValueAnimator.ofInt(-50);
        mLeftAnimator.setInterpolator(new LinearInterpolator());
        mLeftAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                if (isTouchStyle) {
                    return;
                }
                mRecyclerView.scrollBy(-mSpeed, 0);
            }
        });

        mRightAnimator = ValueAnimator.ofInt(50);
        mRightAnimator.setInterpolator(new LinearInterpolator());
        mRightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(@NonNull ValueAnimator animation) {
                if (isTouchStyle) {
                    return;
                }
                mRecyclerView.scrollBy(mSpeed, 0);
            }
        });
        if (!showGuide) {
            mAngleProgress.setVisibility(GONE);
        }
    }

    /**
     * The dimensions read from XML are passed to the adapter before it is attached, so items can
     * lay out with them. startZoom and updateAdapter depend on mAdapter being set here.
     */
    public void setAdapter(final BaseAdapter adapter) {
        mAdapter = adapter;
        mAdapter.setScale(mScale);
        mAdapter.setPadding(mPadding);
        // Title width, label margins and padding are passed as read, already in px.
        mAdapter.setTitleWidth(mTitleWidth);
        mAdapter.setLabMargin(labMarginleft, labMargintop);
        adapter.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setAdapter(adapter);
    }

    public ZoomRecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Out-of-range positions are ignored. updateAdapter also takes the adapter out of IMU mode.
     */
    public void center(int position) {
        if (position < 0 || position >= mRecyclerView.getAdapter().getItemCount()) {
            return;
        }
        mCurrentPosition = position;
        mRecyclerView.smoothScrollToPosition(mCurrentPosition);
        updateAdapter(mCurrentPosition);
    }

    /**
     * Acts only on ACTION_UP and always returns the superclass result, so keys keep propagating.
     * Example: with 5 items and mCurrentPosition 4, the forward key does nothing, while DPAD_DOWN
     * bounces the first children.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mRecyclerView.getAdapter() == null) {
            return super.dispatchKeyEvent(event);
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            int count = mRecyclerView.getAdapter().getItemCount();
            if (count == 0) {
                return super.dispatchKeyEvent(event);
            }
            // A key release ends tilt mode: stop cancels the animators and timers, then IMUManager
            // is resumed.
            if (mImu){
                mImu = false;
                stop();
                IMUManager.getInstance().onResume();
            }
            mScaleTransformer.setScale(false);
            // The forward and backward checks are separate if-chains, so both are evaluated
            // against the same key code.
            if (mCurrentPosition < count - 1 && event.getKeyCode() == mForward) {
                mCurrentPosition = mCurrentPosition + 1;
                mRecyclerView.stopScroll();
                mRecyclerView.smoothScrollToPosition(mCurrentPosition);
                updateAdapter(mCurrentPosition);
                mShouldMove =false;
                if(mForward == KeyEvent.KEYCODE_DPAD_DOWN) mShouldMove = true;
            }else if (mCurrentPosition == count - 1 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                if(!mShouldMove){
                    mShouldMove = true;
                    return super.dispatchKeyEvent(event);
                }
                // At most the first 4 children slide 200 px left and back over 500 ms.
                int paintCount = mRecyclerView.getChildCount() > 4 ? 4 : mRecyclerView.getChildCount();
                for (int i = 0; i < paintCount; i++){
                    View view = mRecyclerView.getChildAt(i);
                    if(view == null){
                        continue;
                    }
                    AnimatorSet buttonSet = new AnimatorSet();
                    buttonSet.playTogether(
                            ObjectAnimator.ofFloat(view, "translationX", 0f,-200f,0f)
                    );
                    buttonSet.setDuration(500);
                    buttonSet.setInterpolator(new FastOutLinearInInterpolator());
                    buttonSet.start();
                }
            }

            if (event.getKeyCode() == mBackward && mCurrentPosition > 0) {
                mCurrentPosition = mCurrentPosition - 1;
                mRecyclerView.stopScroll();
                mRecyclerView.smoothScrollToPosition(mCurrentPosition);
                updateAdapter(mCurrentPosition);
                mShouldMove =false;
                if(mBackward == KeyEvent.KEYCODE_DPAD_UP) mShouldMove = true;
            }else if(mCurrentPosition == 0 && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP){
                if(!mShouldMove){
                    mShouldMove = true;
                    return super.dispatchKeyEvent(event);
                }
                int paintCount = mRecyclerView.getChildCount() > 4 ? 4 : mRecyclerView.getChildCount();
                for (int i = 0; i < paintCount; i++){
                    View view = mRecyclerView.getChildAt(i);
                    if(view == null){
                        continue;
                    }
                    AnimatorSet buttonSet = new AnimatorSet();
                    buttonSet.playTogether(
                            ObjectAnimator.ofFloat(view, "translationX", 0f,200f,0f)
                    );
                    buttonSet.setDuration(500);
                    buttonSet.setInterpolator(new FastOutLinearInInterpolator());
                    buttonSet.start();
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The first call puts the adapter into IMU mode and refreshes every item. A directional
     * animator that has already started is not restarted. Its duration is mInterval times the item
     * count, for example 600 ms times 10 items gives 6000 ms, which is enough time for a
     * touch-style timer ticking every mInterval to step through every item.
     */
    private void startZoom(int imu) {
        if (null == mAdapter){
            return;
        }
        if (!mImu) {
            mImu = true;
            mAdapter.setImu(mImu);
            mAdapter.notifyDataSetChanged();
        }

        if (mImu) {
            if (imu == IMU_LEFT) {
                if (!mLeftAnimator.isStarted()) {
                    mImuLeft.setVisibility(VISIBLE);
                    mImuRight.setVisibility(GONE);
                    mLeftAnimator.setDuration(mInterval * mAdapter.getItemCount());
                    mLeftAnimator.start();
                    if (isTouchStyle) {
                        leftCountDownTimer = new LeftCountDownTimer(mInterval * mAdapter.getItemCount(), mInterval);
                        leftCountDownTimer.start();
                    }
                }
            } else if (imu == IMU_RIGHT) {
                if (!mRightAnimator.isStarted()) {
                    mImuLeft.setVisibility(GONE);
                    mImuRight.setVisibility(VISIBLE);
                    mRightAnimator.setDuration(mInterval * mAdapter.getItemCount());
                    mRightAnimator.start();
                    if (isTouchStyle) {
                        rightCountDownTimer = new RightCountDownTimer(mInterval * mAdapter.getItemCount(), mInterval);
                        rightCountDownTimer.start();
                    }
                }
            }
        }
    }

    /**
     * Clearing currentMaxDegree makes the next tilt record a fresh peak. Only running animators
     * are cancelled. The adapter's IMU flag and IMUManager are left untouched.
     */
    private void stopZoom() {
        currentMaxDegree = 0f;
        if (mImuLeft.getVisibility() == VISIBLE) {
            mImuLeft.setVisibility(GONE);
        }
        if (mImuRight.getVisibility() == VISIBLE) {
            mImuRight.setVisibility(GONE);
        }

        if (mImu){
            mImu = false;
        }

        if (mLeftAnimator.isRunning()) {
            mLeftAnimator.cancel();
        }
        if (mRightAnimator.isRunning()) {
            mRightAnimator.cancel();
        }
        if(leftCountDownTimer != null){
            leftCountDownTimer.cancel();
        }
        if(rightCountDownTimer != null){
            rightCountDownTimer.cancel();
        }
    }

    /**
     * Ignored on models where supportUpAndDown is false; otherwise up and down take over the step
     * keys.
     */
    public void setSlow(){
        if(!supportUpAndDown()){
            return;
        }
        mForward = KeyEvent.KEYCODE_DPAD_DOWN;
        mBackward = KeyEvent.KEYCODE_DPAD_UP;
    }

    /**
     * The visible range is shifted by one to match the 1-based in-page index.
     */
    public int getIMUPosition(int position){
        return getPositionV2(getRecyclerView().getFirstVisiblePosition()+1, getRecyclerView().getLastVisiblePosition()+1,position);
    }

    /**
     * Scratch map from in-page index to adapter position, cleared on each getPosition call.
     */
    private Map<Integer, Integer> mPosition = new HashMap<>();
    /**
     * For the range start..end, maps each in-page index (1..mPageCount) to its position, with
     * later positions overwriting earlier ones. Example: page 9, range 8..12 gives 8→8, 9→9, 1→10,
     * 2→11, 3→12.
     */
    private int getPosition(int start, int end, int position) {
        mPosition.clear();

        for (int i = start; i <= end; i++) {
            mPosition.put(i % mPageCount == 0 ? mPageCount : i % mPageCount, i);
        }

        if (mPosition.containsKey(position)) {
            return mPosition.get(position);
        }

        // closestDiff starts at mPageCount, so only a key nearer than a full page is taken.
        int closestDiff = mPageCount;
        int closestKey = 0;
        for (Map.Entry<Integer, Integer> entry : mPosition.entrySet()) {
            int diff = Math.abs(entry.getKey() - position);
            if ((diff < closestDiff)) {
                closestDiff = diff;
                closestKey = entry.getKey();
            }
        }
        int value = mPosition.get(closestKey);
        Logger.d("##### closed value: " + value);
        // Keeps the page of the nearest key and adds position. Example: range 8..12, position 5:
        // key 3 has diff 2, so value 12 gives (12/9)*9+5 = 14.
        return (value / mPageCount) * mPageCount + position;
    }

    // Maps an in-page index to the nearest matching adapter position around the visible range.
    private int getPositionV2(int start, int end, int position){
        // With fewer items than a page, the in-page index is returned unchanged.
        if(mAdapter.getItemCount() < mPageCount){
            return position;
        }
        // Index mPageCount is matched as remainder 0. Example: page 9, range 3..7, position 5
        // returns 5.
        for (int j = start; j <= end; j++) {
            if(j % mPageCount == (position == mPageCount ? 0 : position)){
                return j;
            }
        }
        // With no match in range, startV3 is pushed below start and endV3 above end. Example: page
        // 9, range 12..16, position 2: startV3 = 11 stays, endV3 = 11 becomes 20.
        int startV3 = (start/mPageCount) * mPageCount + position;
        int endV3 = (end/mPageCount) * mPageCount + position;
        if(startV3 >= start ){
            startV3 -= mPageCount;
        }

        if(endV3 <= end ){
            endV3 += mPageCount;
        }
        // A candidate at or below 0, or beyond the item count, yields the other one. Otherwise the
        // closer one wins and ties go to startV3; in the example 11 is chosen (distance 1 against
        // 4).
        if(startV3 <= 0) return endV3;
        if(endV3 > mAdapter.getItemCount()){
            return startV3;
        }

        if(Math.abs(start - startV3) <= Math.abs(end - endV3)){
            return startV3;
        }else {
            return endV3;
        }
    }



    /**
     * Runs when an observed lifecycle pauses; unregistering stops sensor callbacks until the next
     * resume or attach.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        stop();
        IMUManager.getInstance().removeListener(this);
    }

    /**
     * If tilt wakeup is off or mUnableImu is set, tilt is stopped, the gauge and arrows are
     * hidden, and the voice flag is shown only when tilt is not disabled by the attribute. The
     * listener is then not re-registered here.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        boolean imu = SwitchUtil.getIMUWakeup(IMUSdk.getInstance().getAppContext());
        boolean voice = SwitchUtil.getVoiceWakeup(IMUSdk.getInstance().getAppContext());
        if (!imu || mUnableImu) {
            stop();
            if (null != mAdapter) {
                mAdapter.setVoiceWakeup(voice && !mUnableImu);
                mAdapter.notifyDataSetChanged();
            }
            if (null != mAngleProgress && mAngleProgress.getVisibility() == VISIBLE) {
                mAngleProgress.setVisibility(GONE);
            }
            if (null != mImuLeft && mImuLeft.getVisibility() == VISIBLE) {
                mImuLeft.setVisibility(GONE);
            }
            if (null != mImuRight && mImuRight.getVisibility() == VISIBLE) {
                mImuRight.setVisibility(GONE);
            }
            return;
        }
        IMUManager.getInstance().onResume();
        if (null != mAdapter) {
            mAdapter.setVoiceWakeup(voice);
            mAdapter.notifyDataSetChanged();
        }
        // The gauge is shown here whenever tilt is enabled.
        if (null != mAngleProgress && mAngleProgress.getVisibility() != VISIBLE) {
            mAngleProgress.setVisibility(VISIBLE);
        }
        IMUManager.getInstance().setListener(this);
    }

    /**
     * Registration here does not consult the wakeup switches that onResume reads.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IMUManager.getInstance().setListener(this);
    }

    public void reset() {
        reset(IMUManager.DIRECTION.CENTER);
    }

    /**
     * Acts only in tilt mode. The direction is passed to stop, which zeroes the gauge only for
     * CENTER, and to IMUManager.onResume. The list is then smoothly scrolled to mCurrentPosition.
     */
    public void reset(IMUManager.DIRECTION direction) {
        if (mImu) {
            mImu = false;
            stop(direction);
            IMUManager.getInstance().onResume(direction);
            mScaleTransformer.setScale(false);
            mRecyclerView.stopScroll();
            mRecyclerView.smoothScrollToPosition(mCurrentPosition);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        IMUManager.getInstance().removeListener(this);
    }

    private void stop() {
        stop(IMUManager.DIRECTION.CENTER);
    }

    /**
     * Unlike stopZoom, both animators and timers are cancelled whether or not they are running,
     * and IMUManager is paused.
     */
    private void stop(IMUManager.DIRECTION direction) {
        stopZoom();
        IMUManager.getInstance().onPause();
        if (null != mLeftAnimator) {
            mLeftAnimator.cancel();
        }
        if (null != mRightAnimator) {
            mRightAnimator.cancel();
        }
        if(leftCountDownTimer != null){
            leftCountDownTimer.cancel();
        }
        if(rightCountDownTimer != null){
            rightCountDownTimer.cancel();
        }
        if (null != mAngleProgress && direction == IMUManager.DIRECTION.CENTER) {
            mAngleProgress.updateAngle(0);
        }
    }

    /**
     * The key and center paths clear the adapter's IMU mode; the timer ticks use updateAdapterImu,
     * which leaves it set.
     */
    private void updateAdapter(int position) {
        mAdapter.setImu(false);
        mAdapter.notifyPosition(position);
    }
    private void updateAdapterImu(int position) {
        mAdapter.notifyPosition(position);
    }

    /**
     * A new timer is created on each touch-style start and cancelled by stopZoom and stop.
     */
    RightCountDownTimer rightCountDownTimer;
    LeftCountDownTimer leftCountDownTimer;
    class RightCountDownTimer extends CountDownTimer{
        public RightCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Advances one item per tick and stops at the last item without wrapping.
            if (mCurrentPosition >= mRecyclerView.getAdapter().getItemCount() - 1) {
                return;
            }

            mCurrentPosition = mCurrentPosition + 1;
            if(mCurrentPosition > mRecyclerView.getAdapter().getItemCount() - 1){
                mCurrentPosition = mRecyclerView.getAdapter().getItemCount() - 1;
            }
            mRecyclerView.smoothScrollToPosition(mCurrentPosition);
            updateAdapterImu(mCurrentPosition);
        }
        @Override
        public void onFinish() {

        }
    }

    class LeftCountDownTimer extends CountDownTimer{
        public LeftCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            // Moves back one item per tick and stops at item 0 without wrapping.
            if (mCurrentPosition <= 0) {
                return;
            }
            mCurrentPosition = mCurrentPosition - 1;
            if(mCurrentPosition < 0){
                mCurrentPosition = 0;
            }
            mRecyclerView.smoothScrollToPosition(mCurrentPosition);
            updateAdapterImu(mCurrentPosition);
        }

        @Override
        public void onFinish() {

        }
    }


    /**
     * Peak tilt of the current gesture, where 0 means none yet. The left band tracks the largest
     * angle and the right band the smallest.
     */
    private float currentMaxDegree = 0;
    @Override
    public void onSensor(float degree) {
        // Sensor input is ignored while the view is not visible.
        if (getVisibility() != VISIBLE) {
            return;
        }
        // When showGuide is set, the gauge reflects every angle, including those in the neutral
        // band.
        if(showGuide)
            mAngleProgress.updateAngle(degree);

        // Example: 40 records a peak of 40 and posts IMU_LEFT. A later 34 is 6 below the peak,
        // which exceeds DEGREE_MAX_RESET, so a running scroll is reset. Any angle above 175 also
        // resets it.
        if(DEGREE < degree && degree <= 180){
            if(degree > (180 - DEGREE_MAX_RESET)){
                if (mLeftAnimator.isRunning() || mRightAnimator.isRunning()) {
                    reset(IMUManager.DIRECTION.RIGHT);
                }
                return;
            }
            if(currentMaxDegree != 0 && (currentMaxDegree - degree) > DEGREE_MAX_RESET ){
                if (mLeftAnimator.isRunning() || mRightAnimator.isRunning()) {
                    reset(IMUManager.DIRECTION.RIGHT);
                }
                return;
            }

            if(currentMaxDegree == 0 || currentMaxDegree < degree ){
                currentMaxDegree = degree;
            }

            // While the left animator is running, no further messages are posted; startZoom also
            // checks isStarted.
            if (!mLeftAnimator.isRunning()) {
                mHandler.sendEmptyMessage(IMU_LEFT);
                return;
            }
        }else if(degree < END_DEGREE && degree > 180){
            if(degree < (180 + DEGREE_MAX_RESET)){
                if (mLeftAnimator.isRunning() || mRightAnimator.isRunning()) {
                    reset(IMUManager.DIRECTION.LEFT);
                }
                return;
            }

            if(currentMaxDegree != 0 && (degree - currentMaxDegree ) > DEGREE_MAX_RESET ){
                if (mLeftAnimator.isRunning() || mRightAnimator.isRunning()) {
                    reset(IMUManager.DIRECTION.LEFT);
                }
                return;
            }
            if(currentMaxDegree == 0 || currentMaxDegree > degree ){
                currentMaxDegree = degree;
            }
            if (!mRightAnimator.isRunning()) {
                mHandler.sendEmptyMessage(IMU_RIGHT);
                return;
            }
        }else if (degree > END_DEGREE || degree < DEGREE) {
            if (mLeftAnimator.isRunning() || mRightAnimator.isRunning()) {
                mHandler.sendEmptyMessage(IMU_STOP);
                return;
            }
        }
    }

    /**
     * Holds the view through a weak reference, so queued messages reference the view only weakly.
     */
    private static class IMUHandler extends Handler {
        private final WeakReference<IMUView> mView;

        public IMUHandler(IMUView view) {
            this.mView = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            IMUView view = mView.get();
            switch (msg.what) {
                case IMU_LEFT:
                    view.startZoom(IMU_LEFT);
                    return;
                case IMU_RIGHT:
                    view.startZoom(IMU_RIGHT);
                    return;
                case IMU_STOP:
                    view.stopZoom();
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Called from onScrolled with the selected position on every scroll.
     */
    IMUScrollListener imuScrollListener;
    public void setImuScrollListener(IMUScrollListener imuScrollListener){
        this.imuScrollListener = imuScrollListener;
    }
    public interface IMUScrollListener{
        void onScrollChange(int position);
    }
    /**
     * Compares the device model system property against two fixed model names and returns false
     * for those. On them, setSlow and the touch-style attribute have no effect.
     */
    private Boolean supportUpAndDown(){
        if("RG-crown".equals(SystemPropertyUtil.get("ro.qualerix.product.model"))
                || "RG-cyclopsX".equals(SystemPropertyUtil.get("ro.qualerix.product.model"))){
            return false;
        }else {
            return true;
        }
    }



}
