/*
 * Base RecyclerView adapter that wraps each subclass item layout in a shared item frame, tracks
 * one current position, and styles that item as focused and every other item as normal.
 * onCreateViewHolder inflates the frame and builds a holder whose class is found by reflection on
 * the subclass's generic arguments. onBindViewHolder applies shared styling (title width, label
 * margins, selection, scale, number label, padding), then hands off to focusPosition or
 * normalPosition and finally convert. Callers move focus with notifyPosition and pick behaviour
 * with setImu, setScale, setPadding, setVoiceWakeup and setLabMargin before items are bound.
 */
package com.qualerix.glass.imusdk.core.ui.recyclerview;

import android.content.Context;
import android.media.AudioManager;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualerix.glass.imusdk.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    protected List<T> mData = new ArrayList<>();
    protected int mLayoutResId;
    private AudioManager mAudioManager;
    private int mFocusedColor;
    private int mNormalColor;
    private int mCurrentPosition;
    private RecyclerView mRecyclerView;
    private boolean mImu;
    private int mPadding;
    private float mScale;
    private int titleWidth;
    /**
     * When true, each bound item shows its 1-based position in the label view.
     */
    private boolean isVoiceWakeup=false;

    private int labMarginleft=0;
    private int labMargintop=0;


    public BaseAdapter(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    public BaseAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        mData = data;
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Context, colors and the AudioManager are taken from the parent on every holder creation,
        // so playSoundEffect can only run after at least one holder has been created.
        mContext = parent.getContext();
        mNormalColor = mContext.getResources().getColor(R.color.common_text_color);
        mFocusedColor = mContext.getResources().getColor(R.color.common_focused_text_color);
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        View baseView = getItemView(R.layout.layout_base_recycler_item, parent, false);
        // The subclass layout replaces whatever item_content holds; with a resource id of 0 the
        // base frame is used as it is.
        if (mLayoutResId != 0) {
            ConstraintLayout frameLayout = baseView.findViewById(R.id.item_content);
            frameLayout.removeAllViews();
            frameLayout.addView(getItemView(mLayoutResId, parent, false));
        }
        initViewHolder(parent, viewType);
        return createBaseViewHolder(baseView);

    }

    protected void initViewHolder(ViewGroup parent, int viewType) {

    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        T data = getItem(position);
        // An out-of-range position yields null from getItem, and the holder then keeps its
        // previous binding.
        if (data == null) return;
        if(titleWidth >0){
            holder.itemTitle.setMaxWidth(titleWidth);
        }

        if(labMargintop !=0 || labMarginleft !=0){
            // The label layout params are read from the first holder that needs them and then
            // reused and re-applied to every later holder.
            if(layoutParams_lab == null){
                layoutParams_lab= (RelativeLayout.LayoutParams) holder.itemLabel.getLayoutParams();
            }
            layoutParams_lab.leftMargin = labMarginleft;
            layoutParams_lab.topMargin = labMargintop;
            holder.itemLabel.setLayoutParams(layoutParams_lab);
        }

        // In IMU mode selection and scale are reset to neutral, no sound is played, and the focus
        // look is left entirely to focusPosition.
        if (mImu) {
            if (holder.itemTitle.isSelected())
                holder.itemTitle.setSelected(false);
            if (holder.itemContent.getScaleX() != 1)
                holder.itemContent.setScaleX(1);
            if (holder.itemContent.getScaleY() != 1)
                holder.itemContent.setScaleY(1);
            if (position == mCurrentPosition) {
                focusPosition(holder, data);
            } else {
                normalPosition(holder, data);
            }
        } else {
            if (position == mCurrentPosition) {
                if (!holder.itemTitle.isSelected()) {
                    holder.itemTitle.setSelected(true);
                }
                // The focused scale comes from setScale; every other item in this branch is set
                // back to 1.0.
                if (holder.itemContent.getScaleX() != mScale) {
                    holder.itemContent.setScaleX(mScale);
                }
                if (holder.itemContent.getScaleY() != mScale) {
                    holder.itemContent.setScaleY(mScale);
                }
                focusPosition(holder, data);
                // The sound plays on every bind of the current position, including rebinds from
                // notifyDataSetChanged.
                playSound();
            } else {
                if (holder.itemTitle.isSelected()) {
                    holder.itemTitle.setSelected(false);
                }
                if (holder.itemContent.getScaleX() != 1.0f) {
                    holder.itemContent.setScaleX(1.0f);
                }
                if (holder.itemContent.getScaleY() != 1.0f) {
                    holder.itemContent.setScaleY(1.0f);
                }
                normalPosition(holder, data);
            }
        }

        if(isVoiceWakeup){
            if(holder.itemLabel.getVisibility() == View.GONE){
                holder.itemLabel.setVisibility(View.VISIBLE);
            }
           // Positions are shown 1-based, so position 0 shows "1".
           holder.itemLabel.setText(String.valueOf(position+1));
        }else{
            if(holder.itemLabel.getVisibility() == View.VISIBLE){
                holder.itemLabel.setVisibility(View.GONE);
                holder.itemLabel.setText(null);
            }
        }

        // Only the left padding is compared, and the padding is applied to left and right while
        // top and bottom are set to 0.
        if (holder.itemView.getPaddingLeft() != mPadding)
            holder.itemView.setPadding(mPadding, 0, mPadding, 0);
        // convert runs last so subclass binding can override the shared styling applied above.
        convert(holder, getItem(position));
    }

    protected void playSound() {
        playSoundEffect();
    }

    protected void playSoundEffect() {
        mAudioManager.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_LEFT);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public void setData(List<T> data) {
        mData.clear();
        // data must not be null; its items are copied into the existing list rather than the list
        // being kept.
        mData.addAll(data);
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        // Returns null for a negative index or one at or past the end instead of throwing.
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    public void notifyDelete(int position) {
        mData.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public void notifyPosition(int position) {
        // Rebinding every item moves the focused styling to the new position; setCurrentPosition
        // below changes the index without any rebind.
        mCurrentPosition = position;
        notifyDataSetChanged();
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }
    public void setCurrentPosition(int position) {
         mCurrentPosition=position;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    public void setPadding(int padding) {
        mPadding = padding;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    /**
     * Walks from the runtime class up through its superclasses until one of them names a
     * BaseViewHolder subtype as a generic argument of its own superclass. For FooAdapter extends
     * BaseAdapter<Bean, FooHolder>, the first step finds FooHolder. If no class names one, or the
     * holder cannot be constructed, a plain BaseViewHolder is used.
     */
    protected VH createBaseViewHolder(View view) {
        Class temp = getClass();
        Class holderClass = null;
        while (holderClass == null && null != temp) {
            holderClass = getInstancedGenericKClass(temp);
            temp = temp.getSuperclass();
        }
        VH holder;
        // 泛型擦除会导致holderClass为null
        if (holderClass == null) {
            holder = (VH) new BaseViewHolder(view);
        } else {
            holder = createGenericKInstance(holderClass, view);
        }
        return holder != null ? holder : (VH) new BaseViewHolder(view);
    }

    protected View getItemView(int layoutResId, ViewGroup parent, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, attachToRoot);
    }


    protected abstract void convert(VH holder, T bean);

    protected abstract void focusPosition(VH holder, T data);

    protected abstract void normalPosition(VH holder, T data);

    /**
     * Only the direct generic superclass of cls is inspected. An unresolved type variable is neither
     * a Class nor a ParameterizedType, so it is skipped.
     */
    private Class getInstancedGenericKClass(Class cls) {
        // For BaseAdapter<Bean, FooHolder> the arguments are checked in order: Bean is not a
        // BaseViewHolder, FooHolder is and is returned. A parameterized holder such as Holder<X>
        // matches through its raw type.
        Type type = cls.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type[] types = ((ParameterizedType) type).getActualTypeArguments();
            for (Type temp : types) {
                if (temp instanceof Class) {
                    if (BaseViewHolder.class.isAssignableFrom((Class<?>) temp)) {
                        return (Class<?>) temp;
                    }
                } else if (temp instanceof ParameterizedType) {
                    Type rawType = ((ParameterizedType) temp).getRawType();
                    if (rawType instanceof Class && BaseViewHolder.class.isAssignableFrom((Class<?>) rawType)) {
                        return (Class<?>) rawType;
                    }
                }
            }
        }
        return null;
    }

    private VH createGenericKInstance(Class holderClass, View view) {
        try {
            Constructor constructor;
            // inner and unstatic class
            if (holderClass.isMemberClass() && !Modifier.isStatic(holderClass.getModifiers())) {
                constructor = holderClass.getDeclaredConstructor(getClass(), View.class);
                constructor.setAccessible(true);
                return (VH) constructor.newInstance(this, view);
            } else {
                constructor = holderClass.getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                return (VH) constructor.newInstance(view);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public BaseAdapter<T, VH> setImu(boolean imu) {
        mImu = imu;
        return this;
    }


    public boolean isImu() {
        return mImu;
    }

    /**
     * A value of 0 or less leaves the title's max width unchanged when binding.
     */
    public void setTitleWidth(int width){
        titleWidth = width;
    }

    protected int itemMarginDimen() {
        return -1;
    }


    RelativeLayout.LayoutParams layoutParams = null;

    /**
     * If both values are 0, the label params are not touched during binding.
     */
    public void setLabMargin(int marginleft,int margintop){
        labMarginleft = marginleft;
        labMargintop = margintop;
    }

    public void setVoiceWakeup(boolean wakeup){
        isVoiceWakeup = wakeup;
    }


    RelativeLayout.LayoutParams layoutParams_lab = null;

}
