/*
 * Base Activity that builds an InstructionManager in onCreate from the subclass's
 * closeInstruction() and configInstruct() results, and passes each lifecycle step on to it. The
 * listener sends received commands to doReceiveCommand and help-layer visibility changes to
 * onHelpLayerShowed. The manager is called after super in onStart, but before super in onResume,
 * onPause, onStop and onDestroy.
 */
package com.qualerix.glass.instruct.Integrate;

import android.app.Activity;
import android.os.Bundle;

import com.qualerix.glass.instruct.InstructionManager;
import com.qualerix.glass.instruct.entity.InstructConfig;

/**
 * 接入 添加 正常页面使用
 */
public abstract class InstructionActivity extends Activity implements IInstruction {
    protected InstructionManager mInstructionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // closeInstruction() and configInstruct() run inside super.onCreate() of a subclass. Any
        // field the subclass sets only after its own super.onCreate() call is not yet set when
        // they run.
        mInstructionManager = new InstructionManager(this, closeInstruction(), configInstruct(), mInstructionListener);
    }

    /**
     * Field initializers run at construction, before onCreate, so this listener is already
     * non-null when it is handed to the manager.
     */
    protected InstructionManager.IInstructionListener mInstructionListener = new InstructionManager.IInstructionListener() {
        @Override
        public boolean onReceiveCommand(String cmd) {
            return doReceiveCommand(cmd);
        }

        @Override
        public void onHelpLayerShow(boolean visiable) {
            onHelpLayerShowed(visiable);
        }

    };

    @Override
    protected void onStart() {
        super.onStart();
        if (mInstructionManager != null) {
            mInstructionManager.onStart();
        }
    }

    @Override
    protected void onResume() {
        if (mInstructionManager != null) {
            mInstructionManager.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (mInstructionManager != null) {
            mInstructionManager.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mInstructionManager != null) {
            mInstructionManager.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (mInstructionManager != null) {
            mInstructionManager.onDestroy();
            // Clearing the field makes the null checks in the other lifecycle methods skip the
            // manager after it is destroyed.
            mInstructionManager = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean closeInstruction() {
        return false;
    }

    @Override
    public abstract InstructConfig configInstruct();

    @Override
    public abstract boolean doReceiveCommand(String cmd);

    /**
     * 用户部分
     * 指令 帮助页面更新状态 回调方法 visiable = true 帮助页面显示 反之隐藏
     */
    public void onHelpLayerShowed(boolean visiable) {

    }

    @Override
    public void onInstrucUiReady() {

    }

}
