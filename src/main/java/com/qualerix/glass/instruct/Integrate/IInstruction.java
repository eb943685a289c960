package com.qualerix.glass.instruct.Integrate;

import com.qualerix.glass.instruct.entity.InstructConfig;

/**
 * 派发 接收指令 或者 添加帮助页面
 */
public interface IInstruction {

    /**
     * 用户部分
     * 重写，决定是否关闭指令关闭
     *
     * @return 是否关闭
     */
    boolean closeInstruction();

    /**
     * 用户部分
     * 重写，配置是否为此页面初始化 全部指令
     *
     * @return 渲染页面配置
     */
    InstructConfig configInstruct();

    /**
     * 用户部分
     * 重写，处理接收到的指令 返回是否被处理了 true 被用户处理了
     *
     * @param command 接收到的Command指令
     */
    boolean doReceiveCommand(String command);

    /**
     * 用户部分
     * 在 指令界面 绘制完成后，回调的方法 可以在此写 查找指令对应的View
     */
    void onInstrucUiReady();

}
